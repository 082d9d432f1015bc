/*
 * Holds a melee combo as a small state machine. parse() builds it in two passes over the JSON:
 * first every node with its move pose, grace, damage, step and flags, then the next-edges and the
 * per-input openers, resolved by node id into array indices. The graph is then read-only. Chain
 * holds one actor's cursor and feeds it through step() on each hit, using the input byte that
 * input() picks from the attacker's state.
 */
package net.evviria.recrafted.moves;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data side of melee combos: a directed-graph combo. Nodes are moves; edges are inputs.
 *
 * Inputs are evaluated off the attacker's state:
 *  - AIR    : airborne with fall distance and not in water (overrides everything)
 *  - SPRINT : sprinting on the ground
 *  - CROUCH : crouching
 *  - LIGHT  : default
 *
 * Step is deterministic: { connected && 0 ≤ time ≤ delay+grace && charge ≥ min →
 * next[input] (falling back to the light edge when no edge exists for the input), otherwise →
 * start[input] }.
 */
public final class ComboGraph {

    /** Inputs — the fixed edge vocabulary. */
    public static final byte IN_LIGHT = 0, IN_SPRINT = 1, IN_AIR = 2, IN_CROUCH = 3;
    /**
     * The array order matches the IN_ constants. These indices are the slots of both next[] and
     * start[], so the two must stay aligned.
     */
    public static final String[] INPUTS = {"light", "sprint", "air", "crouch"};

    /** Flags a node carries (bitmask; bit i is FLAGS[i]). */
    public static final int F_PIERCE = 1, F_KNOCKDOWN = 2, F_SHIELD_BREAK = 4, F_SWEEP = 8,
            F_LUNGE = 16, F_FINISHER = 32;
    /**
     * FLAGS[i] corresponds to bit 1 << i, so "shield_break" at index 2 maps to 4 = F_SHIELD_BREAK.
     */
    public static final String[] FLAGS = {"pierce", "knockdown", "shield_break", "sweep", "lunge", "finisher"};

    /** Pose variants; each move's default comes from MOVE_POSE. */
    public static final byte V_NONE = 0, V_SWEEP = 1, V_STAB = 2, V_HEAVY = 3, V_RIP = 4,
            V_LUNGE = 5, V_SHAFT = 6;
    /**
     * Counts the V_ constants 0 through 6.
     */
    public static final byte VARIANTS = 7;

    /** Move names and their default (kind, variant) pose. */
    static final String[] MOVE_NAMES = {"slash", "backhand", "overhead", "jab", "thrust", "hook",
            "uppercut", "heavy_overhead", "heavy_side", "low_sweep", "lunge", "stab", "rip",
            "shaft_strike"};
    /**
     * Runs parallel to MOVE_NAMES as rows of {kind, variant}. heavy_overhead at index 7 is {2, 3}:
     * the same kind as overhead, with variant V_HEAVY.
     */
    static final byte[][] MOVE_POSE = {
            {0, 0}, {1, 0}, {2, 0}, {3, 0}, {5, 0},
            {9, 0}, {11, 0}, {2, 3}, {0, 3}, {1, 1},
            {5, 5}, {5, 2},
            {1, 4},
            {1, 6}
    };

    /**
     * Every field is final, but next[] is filled in by parse() after all nodes exist.
     */
    public static final class Node {
        public final String id;
        /** Canonical move name. */
        public final String move;
        /** Pose pair (kind, variant) from the move's MOVE_POSE entry. */
        public final byte kind, variant;
        /** Per-node window (ticks); -1 = the graph's default grace. */
        final int grace;
        /** Damage multiplier, clamped to 0..3. */
        public final float damage;
        /** Step per hit, clamped to 0..0.4. */
        public final float step;
        public final int flags;

        /** Per-input next-node index, -1 = terminal on that input. */
        final int[] next = {-1, -1, -1, -1};

        Node(String id, String move, byte kind, byte variant, int grace, float damage, float step, int flags) {
            this.id = id;
            this.move = move;
            this.kind = kind;
            this.variant = variant;
            this.grace = grace;
            this.damage = damage;
            this.step = step;
            this.flags = flags;
        }

        public boolean has(int flag) {
            return (this.flags & flag) != 0;
        }

        /** Next node index for an input (≥0) or -1 where the chain ends on that input. */
        public int next(byte input) {
            // Input bytes outside 0..3 are treated as terminal.
            return (input >= 0 && input < this.next.length) ? this.next[input] : -1;
        }
    }

    private final Node[] nodes;
    /** Per-input opener node indices, authored via the "start" field. */
    private final int[] start = {-1, -1, -1, -1};

    /**
     * The minimum charge lies in 0..1 (default 0.85), and the graph-level grace in 0..100 ticks
     * (default 10).
     */
    public final float minCharge;
    public final int grace;

    private ComboGraph(Node[] nodes, float minCharge, int grace) {
        this.nodes = nodes;
        this.minCharge = minCharge;
        this.grace = grace;
    }

    public int size() {
        return this.nodes.length;
    }

    /** Bounds-safe accessor (null for bad indices). */
    public Node node(int i) {
        return (i >= 0 && i < this.nodes.length) ? this.nodes[i] : null;
    }

    /** Node id → index, or -1. */
    public int find(String id) {
        // Uses a linear scan and returns the first match. Ids are the JSON object keys, so they
        // are unique.
        for (int i = 0; i < this.nodes.length; i++)
            if (this.nodes[i].id.equals(id)) return i;
        return -1;
    }

    /** The effective grace window for a node: the per-node override, else the graph default. */
    public int grace(Node n) {
        // A node grace of -1 with a graph grace of 10 gives 10. A node grace of 0 gives no extra
        // window beyond the delay.
        return n.grace >= 0 ? n.grace : this.grace;
    }

    /** The sprint opener if it carries the lunge flag, else the first lunge-flagged node, or -1. */
    public int lungeNode() {
        // start(IN_SPRINT) falls back to the light opener, so a lunge-flagged light opener also
        // qualifies here.
        int s = start(IN_SPRINT);
        if (s >= 0 && this.nodes[s].has(F_LUNGE)) return s;
        for (int i = 0; i < this.nodes.length; i++)
            if (this.nodes[i].has(F_LUNGE)) return i;
        return -1;
    }

    /** Opener node index for an input, falling back to the light opener. */
    public int start(byte input) {
        int s = (input >= 0 && input < this.start.length) ? this.start[input] : -1;
        // The light slot is never negative after parse(), so this always returns a valid index.
        return s >= 0 ? s : this.start[IN_LIGHT];
    }

    /**
     * One step of the machine. {@code cur} is the previous node index (-1 = idle), {@code since}
     * the ticks since the previous hit, which must lie within {@code delay} plus the node's grace,
     * and {@code charge} must reach the graph's minimum charge.
     */
    public int step(int cur, int since, float delay, byte input, float charge) {
        Node n = node(cur);
        // Example: with delay 5 and grace 10, a since of 14 continues the chain because 14 ≤ 15,
        // while 16 restarts at the opener. A charge below the minimum, or a negative since, also
        // restarts.
        if (n == null || charge < this.minCharge || since < 0 || since > delay + grace(n)) return start(input);
        int nx = n.next(input);
        if (nx < 0 && input != IN_LIGHT) nx = n.next(IN_LIGHT);
        // A node that ends on both the given input and light loops back to the opener instead of
        // going idle.
        return nx >= 0 ? nx : start(input);
    }

    /** Per-actor chain cursor — the machine's mutable half. */
    public static final class Chain {
        public int node = -1;
        /** Tick of the last hit. */
        public int last = -100000;
        public ComboGraph graph;
        /** When false, the next hit starts a new chain. */
        public boolean connected = true;

        /** Advances the chain for one hit. */
        public int hit(ComboGraph g, int now, float delay, byte input, float charge) {
            // Node indices belong to one graph, so switching graphs drops the cursor back to idle.
            if (g != this.graph) {
                this.graph = g;
                this.node = -1;
            }
            // Passing -1 when disconnected sends step() straight to start(input). A null graph
            // leaves the chain idle.
            this.node = (g == null) ? -1 : g.step(this.connected ? this.node : -1, now - this.last, delay, input, charge);
            this.last = now;
            // The connected flag is restored after each hit, so clearing it breaks only the next
            // hit.
            connected = true;
            return this.node;
        }

        public void force(ComboGraph g, int node, int now) {
            this.graph = g;
            // The index is not checked. An out-of-range value simply makes current() return null.
            this.node = (g == null) ? -1 : node;
            this.last = now;
            this.connected = true;
        }

        public Node current() {
            return (this.graph == null) ? null : this.graph.node(this.node);
        }

        public void reset() {
            this.node = -1;
            this.last = -100000;
            this.connected = true;
        }
    }

    // ───── parsing helpers ─────

    /** The input an attacker's state selects right now; airborne first, then sprint, then crouch. */
    public static byte input(boolean onGround, boolean sprinting, boolean crouching, float fallDistance, boolean inWater) {
        // An airborne attacker with no fall distance yet falls through. Because sprint requires
        // being on the ground, that attacker gets crouch or light.
        if (!onGround && fallDistance > 0.0f && !inWater) return IN_AIR;
        if (sprinting && onGround) return IN_SPRINT;
        return crouching ? IN_CROUCH : IN_LIGHT;
    }

    /** Move name → index, or -1; "sweep" and "spin_sweep" are aliases of low_sweep. */
    public static int moveIndex(String move) {
        // A null name becomes "", which matches nothing, so the result is -1.
        String m = (move == null) ? "" : move.trim().toLowerCase(Locale.ROOT);
        if (m.equals("spin_sweep") || m.equals("sweep")) m = "low_sweep";
        for (int i = 0; i < MOVE_NAMES.length; i++)
            if (MOVE_NAMES[i].equals(m)) return i;
        return -1;
    }

    static int inputIndex(String s) {
        return indexOf(INPUTS, s);
    }

    /** Builds a graph from JSON; throws IllegalArgumentException on malformed data. */
    public static ComboGraph parse(JsonObject o) {
        if (!o.has("nodes") || !o.get("nodes").isJsonObject())
            throw new IllegalArgumentException("combo: \"nodes\" object missing");
        JsonObject jn = o.getAsJsonObject("nodes");
        List<Node> list = new ArrayList<>();
        List<JsonObject> raw = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : jn.entrySet()) {
            if (!e.getValue().isJsonObject())
                throw new IllegalArgumentException("combo node " + e.getKey() + ": not an object");
            JsonObject n = e.getValue().getAsJsonObject();
            // A node with no "move" field defaults to slash.
            String move = n.has("move") ? n.get("move").getAsString() : "slash";
            int mi = moveIndex(move);
            if (mi < 0)
                throw new IllegalArgumentException("combo node " + e.getKey() + ": unknown move \"" + move
                        + "\" (moves: " + String.join(", ", MOVE_NAMES) + ")");
            int grace = -1;
            if (n.has("grace")) {
                grace = n.get("grace").getAsInt();
                // An out-of-range node grace is rejected, unlike the graph-level grace, which is
                // clamped.
                if (grace < 0 || grace > 100)
                    throw new IllegalArgumentException("combo node " + e.getKey() + ": grace " + grace
                            + " is not 0..100 ticks");
            }
            int flags = 0;
            if (n.has("flags")) {
                for (JsonElement f : n.getAsJsonArray("flags")) {
                    int fi = indexOf(FLAGS, f.getAsString());
                    if (fi < 0)
                        throw new IllegalArgumentException("combo node " + e.getKey() + ": unknown flag \""
                                + f.getAsString() + "\" (flags: " + String.join(", ", FLAGS) + ")");
                    // Listing a flag twice has no effect, since OR sets the same bit.
                    flags |= 1 << fi;
                }
            }
            // Out-of-range damage and step values are clamped rather than rejected, so a damage of
            // 5 becomes 3.
            float damage = n.has("damage") ? n.get("damage").getAsFloat() : 1.0f;
            float step = n.has("step") ? n.get("step").getAsFloat() : 0.085f;
            // Nodes are indexed in JSON entry order, and raw mirrors that order, so raw.get(i)
            // belongs to nodes[i].
            list.add(new Node(e.getKey(), MOVE_NAMES[mi], MOVE_POSE[mi][0], MOVE_POSE[mi][1], grace,
                    clampF(damage, 0.0f, 3.0f), clampF(step, 0.0f, 0.4f), flags));
            raw.add(n);
        }
        if (list.isEmpty()) throw new IllegalArgumentException("combo: no nodes");
        float minCharge = o.has("min_charge") ? clampF(o.get("min_charge").getAsFloat(), 0.0f, 1.0f) : 0.85f;
        int grace = o.has("grace") ? Math.max(0, Math.min(100, o.get("grace").getAsInt())) : 10;
        ComboGraph g = new ComboGraph(list.toArray(new Node[0]), minCharge, grace);
        // Edges are resolved once every node id is known.
        for (int i = 0; i < raw.size(); i++) {
            JsonObject n = raw.get(i);
            if (n.has("next")) {
                for (Map.Entry<String, JsonElement> e : n.getAsJsonObject("next").entrySet()) {
                    // Each key of "next" names an input and its value names the target node id.
                    // Unknown inputs or ids throw.
                    g.nodes[i].next[g.edgeInput(g.nodes[i].id, e.getKey())] =
                            g.target(g.nodes[i].id, e.getValue().getAsString());
                }
            }
        }
        if (o.has("start")) {
            JsonElement s = o.get("start");
            if (s.isJsonPrimitive()) {
                // A plain string sets only the light opener; the other inputs then fall back to
                // it.
                g.start[IN_LIGHT] = g.target("start", s.getAsString());
            } else {
                for (Map.Entry<String, JsonElement> e : s.getAsJsonObject().entrySet()) {
                    g.start[g.edgeInput("start", e.getKey())] = g.target("start", e.getValue().getAsString());
                }
            }
        }
        // Without a light opener, the first node in the JSON becomes one.
        if (g.start[IN_LIGHT] < 0) g.start[IN_LIGHT] = 0;
        return g;
    }

    private int edgeInput(String from, String key) {
        int in = inputIndex(key);
        if (in < 0)
            throw new IllegalArgumentException("combo " + from + ": unknown input \"" + key + "\" (inputs: "
                    + String.join(", ", INPUTS) + ")");
        return in;
    }

    private int target(String from, String id) {
        int t = find(id);
        if (t < 0)
            throw new IllegalArgumentException("combo " + from + ": leads to unknown node \"" + id + "\"");
        return t;
    }

    static int indexOf(String[] a, String s) {
        // Matching ignores case and surrounding spaces, so " Sweep " matches "sweep".
        String n = (s == null) ? "" : s.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < a.length; i++)
            if (a[i].equals(n)) return i;
        return -1;
    }

    static float clampF(float v, float lo, float hi) {
        // NaN and both infinities collapse to the lower bound, so an infinite step becomes 0, not
        // 0.4.
        return Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
    }
}
