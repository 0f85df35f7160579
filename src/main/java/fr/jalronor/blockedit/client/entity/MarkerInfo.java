package fr.jalronor.blockedit.client.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Un Marker tel que le backend l'a vu : le client ne reçoit pas les Markers, on les
 * interroge donc directement.
 */
public record MarkerInfo(UUID id, Vec3 pos, String name, String data) {
}
