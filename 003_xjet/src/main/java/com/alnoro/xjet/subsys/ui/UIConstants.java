package com.alnoro.xjet.subsys.ui;

/**
 * UI constants.
 */
public class UIConstants {

    /**
     * Maximum interval in milliseconds to allow between click events to trigger a {@link Events#DOUBLE_CLICK} event.
     */
    public static final long DOUBLE_CLICK_LIMIT = 250;

}
