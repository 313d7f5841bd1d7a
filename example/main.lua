-- The example: each Lua function of the plug-in, with a listener that prints its events.
local library = require "plugin.library"

local function listener(event)
	local fields = {}
	for _, key in ipairs({ "message", "eventName", "eventType", "eventMessage", "isError", "percent" }) do
		if event[key] ~= nil then
			fields[#fields + 1] = key .. "=" .. tostring(event[key])
		end
	end
	print(event.name .. ": " .. table.concat(fields, " "))
end
library.init(listener)

library.show("word")

library.startEventSound()
local soundId = library.newEventSound("shot.ogg", "/sdcard/sounds/")
print("sound id: " .. tostring(soundId))
library.playEventSound(soundId)
library.releaseEventSound()

-- Verifies main.1.jp.co.caldeza.android.simgun2.obb and unpacks it into target/example-out when
-- it is there with this size in bytes; else the download starts.
local version, size = 1, tonumber(os.getenv("OBB_SIZE")) or 0
library.download(version, true, size, "target/example-out")
