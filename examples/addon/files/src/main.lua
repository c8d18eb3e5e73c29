-- The example add-on's script: datarefs, a command, a flight-loop callback and log lines.
local time = xjet.data.find("sim/time/total_running_time_sec", "float")
local width = xjet.data.find("sim/graphics/view/window_width", "int")
local height = xjet.data.find("sim/graphics/view/window_height", "int")

local hello = xjet.cmd.create("example/hello", "Log a greeting")
xjet.cmd.registerHandler(hello, true, function(phase)
    if phase == 0 then
        xjet.logInfo("Hello from the example add-on at " .. get(time) .. " s.")
    end
    return true
end)

local frames = 0
xjet.processing.registerFlightLoopCallback(function()
    frames = frames + 1
    if frames == 100 then
        xjet.logInfo("Example: 100 frames run on a " .. get(width) .. "x" .. get(height) .. " screen.")
    end
end)

-- Editing a .lua file of the add-on while it runs reloads the add-on.
xjet.plugin.setDevelMode(true)
xjet.logInfo("Example main.lua started.")
