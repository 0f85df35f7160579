-- Exemple (brosse Script) : dégradé du bleu au rouge le long de X dans le pinceau (bloc de couleur la plus proche).
local t = radius > 0 and (dx + radius) / (2 * radius) or 0.5
return color(255 * t, 40, 255 * (1 - t))
