-- A module of the add-on, loaded with require from src/modules.
local util = {}

function util.join(t)
    return table.concat(t, ",")
end

return util
