package net.evviria.recrafted.client;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.compat.AnimCompat;
import net.evviria.recrafted.compat.CompatMode;
import net.evviria.recrafted.moves.MoveToggles;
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
    /** Other players' emotes and sits show on their models. */
    public static final ForgeConfigSpec.BooleanValue EMOTES;
    /** Emotes and sits switch a first-person view to third person until they end. */
    public static final ForgeConfigSpec.BooleanValue EMOTE_CAMERA;
    /** Sit down after standing idle for AFK_SIT_SECONDS. */
    public static final ForgeConfigSpec.BooleanValue AFK_SIT;
    /** Idle seconds before the AFK sit. */
    public static final ForgeConfigSpec.IntValue AFK_SIT_SECONDS;
    /** Right-clicking a stair or slab with empty hands sits on it. */
    public static final ForgeConfigSpec.BooleanValue SIT_ON_USE;
    /** With Paraglider installed, its stamina wheel carries Recrafted's stamina. */
    public static final ForgeConfigSpec.BooleanValue PARAGLIDER_WHEEL;
    /** Parkour: ledge hang and climb-up, wall run, dive. */
    public static final ForgeConfigSpec.BooleanValue PARKOUR;
    /** Wall climbing: hold jump and forward at a wall. */
    public static final ForgeConfigSpec.BooleanValue WALL_CLIMB;
    /** Drawing a bow in mid-air slows the fall. */
    public static final ForgeConfigSpec.BooleanValue AERIAL_AIM;
    /** Knocked-down mobs fall by their kind of body, lie and get back up. */
    public static final ForgeConfigSpec.BooleanValue MOB_FALLS;
    /** Rigged mobs react with their limbs: staggers, writhing, wounds. */
    public static final ForgeConfigSpec.BooleanValue LIVE_MOBS;
    /** A dying mob leaves a body that falls and then puffs away. */
    public static final ForgeConfigSpec.BooleanValue MOB_RAGDOLL;
    /** A dying player leaves a ragdoll body that the death camera watches. */
    public static final ForgeConfigSpec.BooleanValue RAGDOLL;
    /** Who drives first-person hands beside Punchy / Hold My Items. */
    public static final ForgeConfigSpec.EnumValue<CompatMode> COMPAT_FP_HANDS;
    /** Who drives the body beside PlayerAnimator mods (Better Combat, Emotecraft, Sitting+). */
    public static final ForgeConfigSpec.EnumValue<CompatMode> COMPAT_PLAYER_ANIMATOR;
    /** Who drives parkour movement beside ParCool. */
    public static final ForgeConfigSpec.EnumValue<CompatMode> COMPAT_PARCOOL;
    /** Who drives the arms while holding a gun from a gun mod. */
    public static final ForgeConfigSpec.EnumValue<CompatMode> COMPAT_GUNS;
    /** Finishers and glory moves kick, flash and punch the view in on their blows. */
    public static final ForgeConfigSpec.BooleanValue FINISHER_CAMERA;
    /** Glory moves play as short cinematic third-person shots with letterbox bars. */
    public static final ForgeConfigSpec.BooleanValue GLORY_CAMERA;
    /** IK-driven arms and legs in combat poses. */
    public static final ForgeConfigSpec.BooleanValue IK_COMBAT;
    /** The vanilla bars slide away while nothing about them changes. */
    public static final ForgeConfigSpec.BooleanValue CONTEXT_HUD;
    /** Predicted arc, impact ring and distance for a drawn bow, trident or loaded crossbow. */
    public static final ForgeConfigSpec.BooleanValue BOW_SIGHT;
    /** Aim assist: the aim lifts so the arc lands on the target. */
    public static final ForgeConfigSpec.BooleanValue BOW_ASSIST;
    /** A connected gamepad drives movement, camera, buttons and the menu pointer. */
    public static final ForgeConfigSpec.BooleanValue GAMEPAD;
    /** Getting on and off horses, camels, pigs and striders is animated. */
    public static final ForgeConfigSpec.BooleanValue MOUNT_ANIM;
    /** Footprints, armour clink, foliage rustle, drips and the falling wind. */
    public static final ForgeConfigSpec.BooleanValue WORLD_FX;
    /** Effort voice: breaths, grunts and pain sounds. */
    public static final ForgeConfigSpec.BooleanValue VOICE;
    /** Volume of the effort voice. */
    public static final ForgeConfigSpec.DoubleValue VOICE_VOLUME;
    /** Opening a box, backpack or station plays the rummage: step in, lid, hands, grabs, work cycles. */
    public static final ForgeConfigSpec.BooleanValue RUMMAGE;
    /** Also rummage in modded boxes and stations, and in container entities. */
    public static final ForgeConfigSpec.BooleanValue RUMMAGE_MODDED;
    /** Rustles, grab and station work sounds while rummaging. */
    public static final ForgeConfigSpec.BooleanValue RUMMAGE_SOUNDS;
    /** First-person fists while rummaging. */
    public static final ForgeConfigSpec.BooleanValue RUMMAGE_FIRST_PERSON;
    /** The first-person camera turns toward the rummaging hands. */
    public static final ForgeConfigSpec.BooleanValue RUMMAGE_CAMERA;
    /** A small scene of you at the box beside the container screen. */
    public static final ForgeConfigSpec.BooleanValue RUMMAGE_VIEW;
    /** A worn backpack comes off the back and is set down while it is open. */
    public static final ForgeConfigSpec.BooleanValue BACKPACKS;
    /** Block ids where opening plays no rummage. */
    public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> RUMMAGE_STATIONS_OFF;
    /** Weapons show their stance: the first-person spear is held along its shaft. */
    public static final ForgeConfigSpec.BooleanValue WEAPON_STANCES;
    /** Crouched and still, a pulse outlines the moving enemies nearby. */
    public static final ForgeConfigSpec.BooleanValue SENSE;
    /** The feet stand on the ground under them: steps, slopes and edges. */
    public static final ForgeConfigSpec.BooleanValue GROUND_IK;
    /** The body sways after turns, stops and landings. */
    public static final ForgeConfigSpec.BooleanValue BODY_INERTIA;
    /** Knees and elbows bend. */
    public static final ForgeConfigSpec.BooleanValue BEND_LIMBS;
    /** A blade swung into a wall clanks off it. */
    public static final ForgeConfigSpec.BooleanValue WALL_CLANK;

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
        EMOTES = b.comment("Show other players' emotes and sitting poses")
                .define("emotes", true);
        EMOTE_CAMERA = b.comment("Emotes and sitting switch first person to the third-person view until they end")
                .define("emoteCamera", true);
        AFK_SIT = b.comment("Sit down on your own after standing idle for a while")
                .define("afkSit", true);
        AFK_SIT_SECONDS = b.comment("Seconds of standing idle before sitting down")
                .defineInRange("afkSitSeconds", 30, 5, 600);
        SIT_ON_USE = b.comment("Right-click a stair or slab with empty hands to sit on it")
                .define("sitOnUse", true);
        PARAGLIDER_WHEEL = b.comment("With Paraglider installed, Recrafted stamina uses Paraglider's stamina wheel")
                .define("paragliderWheel", true);
        PARKOUR = b.comment("Parkour: grab and climb ledges, run along walls, dive into deep water")
                .define("parkour", true);
        WALL_CLIMB = b.comment("Wall climbing: hold jump and forward at a wall; jump leaps, back + jump kicks off")
                .define("wallClimb", true);
        AERIAL_AIM = b.comment("Aerial aim: drawing a bow in mid-air slows the fall for a while, using stamina")
                .define("aerialAim", true);
        MOB_FALLS = b.comment("Knocked-down mobs fall by their kind of body, lie there and get back up")
                .define("mobFalls", true);
        LIVE_MOBS = b.comment("Rigged mobs react with their limbs: staggers, writhing and wounds")
                .define("liveMobs", true);
        MOB_RAGDOLL = b.comment("A dying mob leaves a body that falls over and then puffs away")
                .define("mobRagdoll", true);
        RAGDOLL = b.comment("A dying player leaves a ragdoll body, watched by the death camera")
                .define("ragdoll", true);
        FINISHER_CAMERA = b.comment("Finisher camera: executions and glory kills stop the frame, kick and flash the view on their blows")
                .define("finisherCamera", true);
        GLORY_CAMERA = b.comment("Glory camera: a glory kill or silent takedown plays as short cinematic shots with letterbox bars")
                .define("gloryCamera", true);
        CONTEXT_HUD = b.comment("Context HUD: the vanilla bars slide away after a quiet spell and return when something changes")
                .define("contextHud", true);
        BOW_SIGHT = b.comment("Bow sight: predicted arc, impact ring and distance for a drawn bow, charging trident or loaded crossbow")
                .define("bowSight", true);
        BOW_ASSIST = b.comment("Bow aim assist: the aim lifts so the arc lands on the target")
                .define("bowAssist", true);
        GAMEPAD = b.comment("Gamepad: a connected controller moves, turns the camera, presses the keys and drives a menu pointer")
                .define("gamepad", true);
        MOUNT_ANIM = b.comment("Getting on and off horses, camels, pigs and striders is animated")
                .define("mountAnim", true);
        WORLD_FX = b.comment("World effects: footprints, armour clink, foliage rustle, drips, skid kick-up, shake cloud, falling wind")
                .define("worldFx", true);
        VOICE = b.comment("Effort voice: breaths, held breath and gasps, effort grunts and pain cries")
                .define("voice", true);
        VOICE_VOLUME = b.comment("Volume of the effort voice")
                .defineInRange("voiceVolume", 1.0D, 0.0D, 1.0D);
        RUMMAGE = b.comment("Rummaging: opening a chest, barrel, ender chest, shulker box or backpack plays the search; stations play their work")
                .define("rummage", true);
        RUMMAGE_MODDED = b.comment("Also rummage in modded boxes and stations, and in storage minecarts and chest boats")
                .define("rummageModded", true);
        RUMMAGE_SOUNDS = b.comment("Rummage sounds: rustles, grabs and station work")
                .define("rummageSounds", true);
        RUMMAGE_FIRST_PERSON = b.comment("First-person rummage: your fists reach into the box")
                .define("rummageFirstPerson", true);
        RUMMAGE_CAMERA = b.comment("First-person rummage camera: the view dips and turns toward your hands")
                .define("rummageCamera", true);
        RUMMAGE_VIEW = b.comment("Rummage view: a small scene of you at the box beside the container screen")
                .define("rummageView", true);
        BACKPACKS = b.comment("Backpacks: a worn backpack comes off your back and is set down while you rummage in it")
                .define("backpacks", true);
        RUMMAGE_STATIONS_OFF = b.comment("Block ids where opening plays no rummage, like minecraft:anvil")
                .defineList("rummageStationsOff", java.util.List.of(), o -> o instanceof String);
        WEAPON_STANCES = b.comment("Weapon stances: a first-person spear is held and bent along its shaft")
                .define("weaponStances", true);
        SENSE = b.comment("Sense: crouch and hold still to sense moving enemies nearby as red outlines")
                .define("sense", true);
        GROUND_IK = b.comment("Ground IK: the feet stand on steps and slopes, a free hand braces on a wall ahead")
                .define("groundIk", true);
        BODY_INERTIA = b.comment("Body inertia: the body sways after turns, stops and landings")
                .define("bodyInertia", true);
        BEND_LIMBS = b.comment("Bent limbs: knees and elbows bend")
                .define("bendLimbs", true);
        WALL_CLANK = b.comment("Wall clank: a blade swung into a wall clanks off it and swings back")
                .define("wallClank", true);

        b.pop();

        b.comment("Learning the moves").push("training");
        HINTS = b.comment("On-screen cues: the finisher / combo marker at the crosshair and the first-steps tips")
                .define("hints", true);
        // The range must reach MoveHints.TIP_DONE (99), or storing "done" would be rejected.
        TUTORIAL_STEP = b.comment("Progress of the first-steps tips (0 = show from the start, 99 = done)")
                .defineInRange("tutorialStep", 0, 0, 99);
        b.pop();

        // Modes reach AnimCompat.setClientModes when the config loads and when it changes.
        b.comment("Sharing animations with other mods: RECRAFTED, MIXED or OTHER_MOD drives each feature").push("compat");
        COMPAT_FP_HANDS = b.comment("First-person hands beside Punchy / Hold My Items")
                .defineEnum("firstPersonHands", AnimCompat.DEFAULT_MODES[AnimCompat.F_FP_HANDS]);
        COMPAT_PLAYER_ANIMATOR = b.comment("Body animation beside PlayerAnimator mods (Better Combat, Emotecraft, Sitting+)")
                .defineEnum("playerAnimator", AnimCompat.DEFAULT_MODES[AnimCompat.F_PLAYER_ANIMATOR]);
        COMPAT_PARCOOL = b.comment("Parkour movement beside ParCool")
                .defineEnum("parcool", AnimCompat.DEFAULT_MODES[AnimCompat.F_PARCOOL]);
        COMPAT_GUNS = b.comment("Arms while holding a gun from a gun mod (TACZ and others)")
                .defineEnum("guns", AnimCompat.DEFAULT_MODES[AnimCompat.F_GUNS]);
        IK_COMBAT = b.comment("IK combat: arms and legs reach their targets in combat poses")
                .define("ikCombat", true);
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

    /** Not gated by ENABLED: stamina is not an animation; true while the config cannot be read. */
    public static boolean paragliderWheel() {
        try {
            return PARAGLIDER_WHEEL.get();
        } catch (Exception e) {
            return true;
        }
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

    public static boolean emotes() {
        return on(EMOTES);
    }

    public static boolean emoteCamera() {
        return on(EMOTE_CAMERA);
    }

    public static boolean afkSit() {
        return on(AFK_SIT);
    }

    public static int afkSitSeconds() {
        try {
            return AFK_SIT_SECONDS.get();
        } catch (Exception e) {
            return 30;
        }
    }

    public static boolean sitOnUse() {
        return on(SIT_ON_USE);
    }

    public static boolean parkour() {
        return on(PARKOUR);
    }

    public static boolean wallClimb() {
        return on(WALL_CLIMB);
    }

    public static boolean aerialAim() {
        return on(AERIAL_AIM);
    }

    public static boolean mobFalls() {
        return on(MOB_FALLS);
    }

    public static boolean liveMobs() {
        return on(LIVE_MOBS);
    }

    public static boolean mobRagdoll() {
        return on(MOB_RAGDOLL);
    }

    public static boolean ragdoll() {
        return on(RAGDOLL);
    }

    public static boolean finisherCamera() {
        return on(FINISHER_CAMERA);
    }

    public static boolean gloryCamera() {
        return on(GLORY_CAMERA);
    }

    /** Whether a move group is switched on, by the disabled-moves list this side's config holds. */
    public static boolean moveOn(byte move) {
        return MoveToggles.allowed(MovesConfig.disabledMoves(), move);
    }

    public static boolean contextHud() {
        return on(CONTEXT_HUD);
    }

    public static boolean bowSight() {
        return on(BOW_SIGHT);
    }

    public static boolean bowAssist() {
        return on(BOW_ASSIST);
    }

    public static boolean gamepad() {
        return on(GAMEPAD);
    }

    public static boolean mountAnim() {
        return on(MOUNT_ANIM);
    }

    public static boolean worldFx() {
        return on(WORLD_FX);
    }

    public static boolean voice() {
        return on(VOICE);
    }

    public static float voiceVolume() {
        try {
            return VOICE_VOLUME.get().floatValue();
        } catch (Exception e) {
            return 1.0F;
        }
    }

    public static boolean rummage() {
        return on(RUMMAGE);
    }

    public static boolean rummageModded() {
        return on(RUMMAGE_MODDED);
    }

    public static boolean rummageSounds() {
        return on(RUMMAGE_SOUNDS);
    }

    public static boolean rummageFirstPerson() {
        return on(RUMMAGE_FIRST_PERSON);
    }

    public static boolean rummageCamera() {
        return on(RUMMAGE_CAMERA);
    }

    public static boolean rummageView() {
        return on(RUMMAGE_VIEW);
    }

    public static boolean backpacks() {
        return on(BACKPACKS);
    }

    public static boolean weaponStances() {
        return on(WEAPON_STANCES);
    }

    public static boolean sense() {
        return on(SENSE);
    }

    public static boolean groundIk() {
        return on(GROUND_IK);
    }

    public static boolean bodyInertia() {
        return on(BODY_INERTIA);
    }

    public static boolean bendLimbs() {
        return on(BEND_LIMBS);
    }

    public static boolean wallClank() {
        return on(WALL_CLANK);
    }

    public static boolean ikCombat() {
        return on(IK_COMBAT);
    }

    /** Whether opening this block may rummage; true while the config cannot be read. */
    public static boolean stationOn(net.minecraft.world.level.block.Block block) {
        try {
            return !RUMMAGE_STATIONS_OFF.get().contains(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString());
        } catch (Exception e) {
            return true;
        }
    }

    public static float intensity() {
        try {
            // Falls back to full strength (1.0) when unreadable.
            return INTENSITY.get().floatValue();
        } catch (Exception e) {
            return 1.0F;
        }
    }
}
