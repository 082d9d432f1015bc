package net.evviria.recrafted.client;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Player-motion settings, all client-side. Everything defaults ON. The classic vanilla look
 * is one master switch away, {@link #ENABLED}, and the per-feature toggles let people keep
 * the motions they like while dropping the ones they do not.
 */
public final class PlayerAnimConfig {
    /**
     * Built in the static block; values can throw when read before the config is loaded, hence the
     * fallbacks below.
     */
    public static final ForgeConfigSpec SPEC;

    /** One switch to rule them all: false = behave like a vanilla client. */
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    /** First-person: custom swing arcs, sprint carry, sway, landing dip, bow steady. */
    public static final ForgeConfigSpec.BooleanValue FIRST_PERSON;
    /** Also draw the holding arm's real body in first person. */
    public static final ForgeConfigSpec.BooleanValue FP_BODY;
    /** Third-person weapon swing arcs (slash / backhand / chop / jab / thrust). */
    public static final ForgeConfigSpec.BooleanValue SWINGS;
    /** Run lean, stride bounce, shoulder twist, air / landing poses. */
    public static final ForgeConfigSpec.BooleanValue MOVEMENT;
    /** White blade trail on swings plus the hit spark. */
    public static final ForgeConfigSpec.BooleanValue TRAILS;
    /** Bow focus: vignette, FOV squeeze, full-draw tremble, release kick. */
    public static final ForgeConfigSpec.BooleanValue BOW_FOCUS;
    /** Sprint speed lines and footstep dust. */
    public static final ForgeConfigSpec.BooleanValue SPEED_LINES;
    /** Camera feel: hit-stop nudge, landing dip, sprint tilt. */
    public static final ForgeConfigSpec.BooleanValue CAMERA;
    /** Idle scenes: checking the blade, resting the axe, tossing a block, cracking the knuckles. */
    public static final ForgeConfigSpec.BooleanValue IDLE_SCENES;
    /** Third person (F5): over-the-shoulder camera, aim crosshair, shoulder swap. */
    public static final ForgeConfigSpec.BooleanValue THIRD_CAM;
    /** On-screen cues: the crosshair finisher / chain markers and the first-steps tips. */
    public static final ForgeConfigSpec.BooleanValue HINTS;
    /** How far into the first-steps tips the player is (0 = from the start, 99 = done). */
    public static final ForgeConfigSpec.IntValue TUTORIAL_STEP;
    /** Overall strength, 25%..150%, of all motions and effects. */
    public static final ForgeConfigSpec.DoubleValue INTENSITY;
    /** Whether to add the Recrafted Animations button to the Options screen. */
    public static final ForgeConfigSpec.BooleanValue SHOW_BUTTON;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Settings under "playerAnimations"; HINTS and TUTORIAL_STEP live under "training", so
        // their paths differ.
        b.comment("Recrafted player animations & effects. 'enabled = false' gives you the classic vanilla look.").push("playerAnimations");

        ENABLED = b.comment("Master switch: Recrafted animations (false = classic vanilla)")
                .define("enabled", true);
        FIRST_PERSON = b.comment("First-person: custom swing arcs, sprint carry, sway, landing dip, bow steadying")
                .define("firstPerson", true);
        FP_BODY = b.comment("First-person body: your real arm holds the item, the free hand guards / balances during moves, the kicking leg comes from the hip")
                .define("firstPersonBody", true);
        SWINGS = b.comment("Third-person weapon swings: slash / backhand / overhead chop / jab / thrust")
                .define("swings", true);
        MOVEMENT = b.comment("Run lean, stride bounce, shoulder twist, air & landing poses")
                .define("movement", true);
        TRAILS = b.comment("White blade trail on sword / axe swings, hit sparks")
                .define("bladeTrails", true);
        BOW_FOCUS = b.comment("Bow focus: vignette, FOV squeeze, tremble at full draw, release kick")
                .define("bowFocus", true);
        SPEED_LINES = b.comment("Sprint speed lines and footstep dust")
                .define("speedLines", true);
        CAMERA = b.comment("Camera feel: hit-stop nudge, landing dip, sprint tilt")
                .define("cameraFeel", true);
        IDLE_SCENES = b.comment("Idle scenes: standing still with something in hand, you inspect the blade, rest the axe on the shoulder, toss a block, crack the knuckles...")
                .define("idleScenes", true);
        THIRD_CAM = b.comment("Third person (F5, back view) as a real mode: over-the-shoulder camera that follows smoothly, comes closer while aiming, eases off walls, a crosshair where you will hit; swap shoulders with a key")
                .define("thirdPersonCamera", true);
        // The settings screen slider maps 0..1 onto this 0.25..1.5 range; both must change
        // together.
        INTENSITY = b.comment("Overall strength of all motions and effects")
                .defineInRange("intensity", 1.0D, 0.25D, 1.5D);
        SHOW_BUTTON = b.comment("Show the 'Recrafted Animations' button in the Options screen")
                .define("optionsButton", true);

        b.pop();

        b.comment("Learning the moves").push("training");
        HINTS = b.comment("On-screen cues: the finisher / combo marker at the crosshair and the first-steps tips")
                .define("hints", true);
        // The range must reach MoveHints.TIP_DONE (99), or storing "done" would be rejected.
        TUTORIAL_STEP = b.comment("Progress of the first-steps tips (0 = show from the start, 99 = done)")
                .defineInRange("tutorialStep", 0, 0, 99);
        b.pop();

        SPEC = b.build();
    }

    private PlayerAnimConfig() {
    }

    /**
     * A feature is on only with the master switch on too; while unreadable, everything counts as
     * on.
     */
    private static boolean on(ForgeConfigSpec.BooleanValue feature) {
        try {
            return ENABLED.get() && feature.get();
        } catch (Exception e) {
            // Defaulting to true matches the "everything defaults ON" defaults.
            return true;
        }
    }

    /** Master switch; true while the config cannot be read. */
    public static boolean enabled() {
        try {
            return ENABLED.get();
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean firstPerson() {
        return on(FIRST_PERSON);
    }

    public static boolean fpBody() {
        // Body drawing also needs first-person motion on.
        return on(FIRST_PERSON) && on(FP_BODY);
    }

    public static boolean swings() {
        return on(SWINGS);
    }

    public static boolean movement() {
        return on(MOVEMENT);
    }

    public static boolean trails() {
        return on(TRAILS);
    }

    public static boolean bowFocus() {
        return on(BOW_FOCUS);
    }

    public static boolean speedLines() {
        return on(SPEED_LINES);
    }

    public static boolean camera() {
        return on(CAMERA);
    }

    public static boolean thirdCam() {
        return on(THIRD_CAM);
    }

    public static boolean idleScenes() {
        return on(IDLE_SCENES);
    }

    /**
     * Not gated by ENABLED: hints can stay on with classic animations.
     */
    public static boolean hints() {
        try {
            return HINTS.get();
        } catch (Exception e) {
            return true;
        }
    }

    public static float intensity() {
        try {
            // Falls back to full strength (1.0) when unreadable.
            return ((Double) INTENSITY.get()).floatValue();
        } catch (Exception e) {
            return 1.0F;
        }
    }
}
