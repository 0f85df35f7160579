-- Exemple (brosse Script) : pierre, andésite ou galets selon un bruit 3D.
local n = noise(x, y, z, 6)
if n < 0.4 then return "minecraft:stone" end
if n < 0.7 then return "minecraft:andesite" end
return "minecraft:cobblestone"
