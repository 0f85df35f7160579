-- Exemple (brosse Script) : rayures horizontales de 2 blocs, bloc actif et premier bloc de la palette.
if math.floor(y / 2) % 2 == 0 then return active() end
return palette()[1] or "minecraft:white_concrete"
