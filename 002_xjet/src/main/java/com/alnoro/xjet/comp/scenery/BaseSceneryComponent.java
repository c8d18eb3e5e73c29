/*
 * Base for scenery components that looks up the ScenerySubsystem in its constructor, so the
 * AddonPlugin instance and its subsystem manager must already exist when any subclass is created.
 */
package com.alnoro.xjet.comp.scenery;

import com.alnoro.xjet.AddonPlugin;
import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.scenery.ScenerySubsystem;

public class BaseSceneryComponent extends BaseComponent {

    protected ScenerySubsystem scenerySubsys;

    public BaseSceneryComponent(String id, Component parent) {
        super(id, parent);

        scenerySubsys = (ScenerySubsystem) AddonPlugin.getInstance().getSubsystemManager().getSubsystem(ScenerySubsystem.class);
    }

}
