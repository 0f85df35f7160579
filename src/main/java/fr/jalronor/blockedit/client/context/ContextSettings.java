package fr.jalronor.blockedit.client.context;

/** Client-side values set from the context menu. */
public final class ContextSettings {
    /**
     * Upper bound of the flySpeed clamp used by the context menu.
     */
    public static final int FLY_SPEED_MAX = 10;
    /**
     * Multiplied by flySpeed every tick, so ×10 gives a flying speed of 0.5.
     */
    public static final float BASE_FLY_SPEED = 0.05F;

    public static boolean nightVision;
    /** Flight-speed multiplier, 1..10 over the vanilla base. */
    public static int flySpeed = 1;
    /** When flying, drop all movement inertia. */
    public static boolean noInertia;
    /** When flying, steer along the camera by pressing forward. */
    public static boolean cameraFly;

    /** Colour-picker memory: hue, saturation and brightness, in 0..1. */
    public static float pickerHue = 0.08F;
    public static float pickerSat = 0.60F;
    public static float pickerVal = 0.70F;

    private ContextSettings() {}
}
