package fr.jalronor.blockedit.client.backend;

import net.minecraft.client.Minecraft;

/** Répartit les opérations d'édition vers le bon moteur selon la partie en cours. */
public final class Backends {
    /**
     * Starts at 1 and only grows; shared by both backends so group numbers stay distinct when the
     * backend changes.
     */
    private static int nextGroup = 1;

    private Backends() {}

    /** Numéro d'une nouvelle classe d'annulation, commun aux deux moteurs. */
    public static int newGroup() {
        return nextGroup++;
    }

    public static void init() {
        PluginBackend.INSTANCE.init();
        SoloBackend.INSTANCE.init();
    }

    public static Backend get() {
        // Chosen on every call: solo whenever an integrated server is running, plugin otherwise.
        return Minecraft.getInstance().hasSingleplayerServer() ? SoloBackend.INSTANCE : PluginBackend.INSTANCE;
    }
}
