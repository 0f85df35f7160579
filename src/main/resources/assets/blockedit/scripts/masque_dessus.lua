-- Exemple (masque Script) : vrai seulement pour la surface, un bloc plein avec de l'air au-dessus.
return isSolid(x, y, z) and isAir(x, y + 1, z)
