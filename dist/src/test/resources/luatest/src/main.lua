-- Test add-on: every module of 004 in use. Results go to the log ("luatest ...") and to datarefs.
local util = require "util"
local log = xjet.getLogger("luatest")
xjet.logInfo("luatest env", getfenv(util.join) == _G)

-- xjet.data and the globals get/set
local frames = xjet.data.create("luatest/frames", xjet.PT_INT, 0)
local presses = xjet.data.create("luatest/presses", xjet.PT_INT, 0)
local values = xjet.data.create("luatest/values", xjet.PT_FARRAY, {1.5, 2.5})
local label = xjet.data.create("luatest/label", xjet.PT_STRING, string.rep("\0", 16))
set(values, 7, 1)
local width = xjet.data.find("sim/graphics/view/window_width", xjet.PT_INT)
local psi = xjet.data.findRef("sim/flightmodel/position/psi")
xjet.data.setFloat(psi, 90)
xjet.logInfo("luatest data", get(values, 1), xjet.arraySize(get(values)), xjet.data.getFloat(psi), xjet.data.getName(psi))

-- xjet.cmd: a command of the add-on, run from the simulator's console; xjet.camera after some frames
local press = xjet.cmd.create("luatest/press", "Press")
xjet.cmd.registerHandler(press, true, function(phase)
    if phase == 0 then
        set(presses, get(presses) + 1)
        xjet.cmd.once(xjet.cmd.find("luatest/echo"))
        local cam, pos = {}, { x = 1, y = 2, z = 3 }
        xjet.camera.readCameraPosition(cam, false)
        xjet.camera.aircraftToWorld(pos)
        xjet.logInfo("luatest camera", cam.x, cam.y, xjet.math.round(pos.x), pos.y, xjet.math.round(pos.z), get(width))
    end
    return true
end)
xjet.cmd.registerHandler(xjet.cmd.create("luatest/echo", "Echo"), true, function(phase)
    if phase == 2 then log.logInfo("luatest echo " .. xjet.cmd.getName(press)) end
    return true
end)

-- xjet.comp: a component from a template, with a child, events and saved state
local tpl = xjet.comp.registerTemplates("templates")
local switch = xjet.comp.createComponent("switch", tpl.panel.switch({}))
xjet.comp.postInitComponent(switch)
local panel = xjet.comp.createComponent("panel", {})
xjet.comp.addChild(panel, switch)
xjet.comp.registerListener(switch, "flipped", function(v) set(label, "flipped " .. v) end)
switch.fireEvent("flip", 2)
xjet.comp.saveState(switch, "switch.json")
local copy = xjet.comp.createComponent("copy", tpl.panel.switch({}))
xjet.comp.loadState(copy, "switch.json")
xjet.logInfo("luatest comp", switch.position, switch.lamp.brightness, copy.position, switch._parent.getChildCount())

-- xjet.processing: a flight-loop callback counts frames
xjet.processing.registerFlightLoopCallback(function(sinceLast, sinceLoop, counter)
    set(frames, get(frames) + 1)
    if get(frames) == 60 then xjet.logInfo("luatest 60 frames") end
end, 1)

-- xjet.camera: the view follows a Lua camera control
xjet.camera.controlCamera(2, { x = 5, y = 6, z = 7, heading = 0, pitch = 0, roll = 0, zoom = 1 }, function(c, losing)
    return 1
end)

-- xjet.scenery
local probe = xjet.scenery.createTerrainProbe(0)
local hit = {}
xjet.scenery.probeTerrainXYZ(probe, hit, 10, 50, 20)
xjet.logInfo("luatest scenery", hit.locationX, hit.locationY, hit.normalY, #xjet.scenery.worldToLocal(47, 8, 500))

-- xjet.nav
local entry = xjet.nav.getFMSEntryInfo(xjet.nav.getDestinationFMSEntry())
xjet.logInfo("luatest nav", xjet.nav.countFMSEntries(), entry.id, entry.type, entry.ref.name,
        util.join(xjet.nav.getNavigraphReleaseDate("1601")))

-- xjet.menu
xjet.logInfo("luatest menu", xjet.menu.getPluginsMenu() ~= nil, xjet.menu.getAlnoroMenu() ~= nil)

-- xjet.plugin
local acf = xjet.plugin.getNthAircraftModel(0)
xjet.plugin.setDevelMode(true)
xjet.logInfo("luatest plugin", xjet.plugin.isInsideXPlane(), xjet.plugin.getDevelMode(),
        xjet.plugin.resourceExists("src/main.lua"), acf.model)

-- xjet.system
local dir = xjet.system.getAddonDirectory()
xjet.system.mkdirs("out")
xjet.logInfo("luatest system", xjet.system.getPlatform(), xjet.system.getHumanReadableByteCount(2048, false),
        xjet.system.formatAsString({1, 2}), xjet.system.formatAsString({a = 1}), xjet.system.fromString("[x,y]")[2],
        util.join(xjet.system.listDirectory(".", true)), #xjet.system.getScreenBoundsGlobal())

-- xjet.file
local f = xjet.file.getChild(dir, "out", "a.txt")
local out = io.open(f, "w")
out:write("x")
out:close()
xjet.file.renameFile(f, xjet.file.getChild(dir, "out", "b.txt"))
xjet.logInfo("luatest file", xjet.file.fileExists(xjet.file.getChild(dir, "out", "b.txt")),
        xjet.file.readJSONelement("switch.json", "position") == nil)

-- xjet.math, xjet.vect, xjet.string, xjet.collections
local tx = xjet.math.createTransform(1, 0, 0, 90, 0, 0)
local p = { x = 1, y = 0, z = 0 }
xjet.math.transformPoint(tx, p)
local v = { x = 3, y = 4, z = 0 }
xjet.vect.mul(v, 2)
local list = xjet.collections.arrayList({"a", "b"})
xjet.collections.add(list, "c")
xjet.logInfo("luatest math", xjet.math.round(2.5), xjet.math.log(2, 8), xjet.math.formatDuration(90061, true, false),
        xjet.math.parseDuration("1h 30m"), util.join(xjet.math.getDialPosition(123.95, 2, 0)), xjet.math.round(p.x), xjet.math.round(p.z))
xjet.logInfo("luatest vect", xjet.vect.length(v), xjet.vect.dot(v, { x = 1, y = 0, z = 0 }))
xjet.logInfo("luatest string", xjet.string.filter("a1b2c3", "abc"), xjet.string.replaceChar("a-b", "-", "+"))
xjet.logInfo("luatest collections", xjet.collections.size(list), util.join(xjet.collections.packLuaArray({1, nil, 3})))

-- xjet.mesh, xjet.physics
local box = xjet.mesh.loadMesh("box.obj")
xjet.physics.addAircraftCollisionShape(box, true)
xjet.physics.setAircraftCollisionTransform(0, 0, 0, 0, 0, 0)
local normals, feet = {}, {}
local far = xjet.physics.isActorColliding({ x = 0, y = 50, z = 0 }, 1.5, normals, feet)
xjet.logInfo("luatest physics", far, xjet.physics.isActorColliding({ x = 0, y = 3.5, z = 0 }, 1.5, normals, feet),
        #normals, xjet.math.round(feet.y))

xjet.logInfo("luatest main done")
xjet.logError("luatest error line")
