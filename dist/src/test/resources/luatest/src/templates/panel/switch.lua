-- Template of a switch: a property, a child lamp and handlers of its events.
persistLuaProps = true
position = 0
lamp = { isChildComponent = true, brightness = 0 }

function onFlip(v)
    this.position = v
    this.lamp.brightness = v * 10
    this.fireEvent("flipped", v)
end
