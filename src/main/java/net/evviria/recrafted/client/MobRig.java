/*
 * Answers whether a mob's model carries a humanoid rig: a trunk with a head, two arms and two legs,
 * the shape the nine-point ragdoll and the fall's limb offsets are built for.
 */
package net.evviria.recrafted.client;

import net.minecraft.world.entity.LivingEntity;

/** The humanoid test on a mob's measured skeleton. */
final class MobRig {
    private MobRig() {}

    /** Whether the mob's rig is whole and shaped like a body with a head, two arms and two legs. */
    static boolean rigged(LivingEntity le) {
        Rig rig = Rig.forEntity(le);
        Rig.Skel s = rig == null || rig.broken ? null : rig.skel(le);
        if (s == null || s.core < 0) return false;
        int heads = 0, arms = 0, legs = 0;
        for (int i = 0; i < s.n; i++) {
            if (!s.joint[i]) continue;
            if (s.kind[i] == 2) heads++;
            else if (s.kind[i] == 3) arms++;
            else if (s.kind[i] == 4) legs++;
        }
        return heads == 1 && arms == 2 && legs == 2;
    }
}
