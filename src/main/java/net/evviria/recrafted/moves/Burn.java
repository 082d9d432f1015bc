/*
 * Models fire on mobs as three stacked body belts (legs, torso, head), each with its own heat,
 * flame, char, cover and skin, instead of a single fire counter. Event handlers (`attacked`,
 * `lightning`, `struck`) only set flags or add pending heat on a per-mob `St`. The per-tick
 * handler feeds those into `step`, which turns them into heat, ignition, flame growth, cover loss,
 * charring and damage. `step` then pushes a compact byte snapshot to tracking players and persists
 * the slow-changing values in the mob's persistent data. Mobs that cool fully back to rest drop
 * both their cached state and their saved tag.
 */
package net.evviria.recrafted.moves;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static state and handlers; the private constructor keeps it from being instantiated.
 */
public final class Burn {
    /**
     * Material codes, used as indexes into `MIG`, `SKIN`, `CHAR` and `DMG`, which have nine
     * entries each, one per code.
     */
    public static final byte FLESH=0,ROT=1,DRY=2,BONE=3,CHITIN=4,GEL=5,METAL=6,SNOW=7,SHELL=8;
    /**
     * Cover codes, used as indexes into `C0`, `CFLAME`, `CGROW`, `CBURN` and `CIG`, which have
     * eight entries each; `NONE` maps to zero cover.
     */
    public static final byte NONE=0,WOOL=1,FEATHER=2,FUR=3,CLOTH=4,HIDE=5,MOSS=6,PUMPKIN=7;
    /**
     * Event bits ORed into `St.ev` during a step; they drive sounds, the sheep and snow golem
     * changes, and force a packet. They are cleared only after a broadcast.
     */
    public static final byte E_IGNITE=1,E_DOUSE=2,E_FLARE=4,E_FUSE=8;
    /**
     * Flag bits packed into the last byte of the snapshot.
     */
    public static final byte F_RESIST=1,F_DEAD=2;

    /**
     * Key of the compound tag inside the mob's persistent data that holds the saved char, cover,
     * skin, wetness and wool colour.
     */
    static final String KEY="recrafted_burn";
    /**
     * Per-tick step size: a rate r applied each tick adds r*DT, so 20 ticks add r once.
     */
    static final float DT=0.05f;
    // Weight of each body belt: 0 = legs, 1 = torso, 2 = head
    static final float[] W={0.3f,0.45f,0.25f};
    /**
     * Starting (maximum) cover amount per cover kind; per-belt cover is stored in these units.
     */
    static final float[] C0   ={0f,1.0f,0.5f,0.6f,0.8f,0.15f,1.0f,1.0f};
    /**
     * Flame ceiling that burning cover allows, per cover kind.
     */
    static final float[] CFLAME={0f,1.0f,1.0f,0.8f,0.7f,0.4f,0.9f,0.8f};
    /**
     * Rate at which flame grows toward its ceiling on covered belts; bare belts use 0.6 instead.
     */
    static final float[] CGROW={0.6f,3.0f,5.0f,1.8f,1.2f,0.8f,2.0f,0.8f};
    /**
     * Rate at which flame consumes cover, scaled by flame strength.
     */
    static final float[] CBURN={0f,0.45f,1.0f,0.25f,0.16f,0.3f,0.2f,0.08f};
    /**
     * Ignition threshold while cover remains; the lower of this and the material's `MIG` value is
     * used. `NONE`'s 9.0 is never reached because covered belts need cover above 0.02.
     */
    static final float[] CIG={9.0f,0.4f,0.35f,0.55f,0.7f,0.9f,0.45f,0.8f};
    /**
     * Base heat threshold per material; a larger value means more incoming heat is needed to raise
     * belt heat by 1.
     */
    static final float[] MIG={1.0f,1.0f,0.6f,1.5f,0.8f,2.5f,1.0f,1.0f,3.0f};
    /**
     * Flame ceiling contributed by bare skin per material, scaled by the remaining skin `g` raised
     * to 1.5; zero entries mean uncovered belts of that material never burn.
     */
    static final float[] SKIN={0.25f,0.25f,0.5f,0.1f,0.35f,0.0f,0.0f,0.0f,0.0f};
    /**
     * Char gain per unit flame per material; zero entries never char.
     */
    static final float[] CHAR={0.06f,0.08f,0.12f,0.1f,0.1f,0.0f,0.0f,0.0f,0.0f};
    /**
     * Damage multiplier per material for flame on a belt.
     */
    static final float[] DMG={1.0f,1.0f,1.2f,0.7f,1.4f,0.0f,0.0f,0.0f,0.0f};

    /**
     * `ig` multiplies every belt's heat threshold; `wetFloor` is the lowest wetness the mob can
     * dry down to.
     */
    public record Kind(byte mat, byte cover, float ig, float wetFloor) {}

    /**
     * Mutable per-mob fire state, created by `stateOf` and held in `ST`. All per-belt arrays are
     * indexed 0 legs, 1 torso, 2 head.
     */
    static final class St {
        final Kind kind;
        // per belt: heat, flame, char, cover, skin, pending heat, armour factor
        final float[] h=new float[3],f=new float[3],k=new float[3],c=new float[3],g={1,1,1};
        /**
         * Heat queued by events and `radiate` between ticks, consumed and zeroed in `step`. `arm`
         * scales the heat threshold and is refreshed from equipment.
         */
        final float[] pend=new float[3],arm={1,1,1};
        /**
         * Last broadcast snapshot, compared against in `send` to skip unchanged packets.
         */
        final byte[] sent=new byte[17];
        /**
         * `rftSet` is the fire-counter value `step` last wrote (-1 none). `hitTick`/`hitH` mark a
         * recent hit and its height. The booleans are one-tick flags from events. `quiet` counts
         * idle ticks. `wool` saves a sheep's original colour id, or -1.
         */
        float size,wet,acc,core; int rftSet=-1,hitTick=-100; float hitH; boolean inFire,inLava,hot,lightning; int quiet; int sentTick=-100; byte ev; boolean dead; int wool=-1;
        St(Kind kd){kind=kd;}
        /**
         * Maximum cover for this kind; `NONE` gives 0.
         */
        float coverMax(){return C0[kind.cover];}
        float maxF(){return Math.max(f[0],Math.max(f[1],f[2]));}
        float maxH(){return Math.max(h[0],Math.max(h[1],h[2]));}
        float meanK(){return k[0]*W[0]+k[1]*W[1]+k[2]*W[2];}
    }
    /**
     * Weak keys let an entity's state be collected once nothing else references the entity.
     */
    static final Map<LivingEntity,St> ST=new WeakHashMap<>();
    /**
     * Set only while `step` applies its own damage, so `attacked` can tell that hurt apart from
     * others of the same type.
     */
    static boolean ours;

    /**
     * Running counts and the last ignition description, updated by `step` and `special`; nothing
     * shown here resets them.
     */
    public static volatile int ignitions;
    public static volatile String lastIgnite="";
    public static volatile int flares,fuses;

    private Burn(){}

    /**
     * First match wins, so subtypes must precede their supertypes: `Stray` before
     * `AbstractSkeleton`, `Husk` and `ZombieHorse` before `Zombie`, the two specific golems before
     * `AbstractGolem`. Anything unmatched falls back to flesh with hide.
     */
    public static Kind kindOf(LivingEntity l){
        if(l instanceof IronGolem) return new Kind(METAL,NONE,1f,0f);
        if(l instanceof SnowGolem) return new Kind(SNOW,PUMPKIN,1f,0f);
        if(l instanceof AbstractGolem) return new Kind(SHELL,NONE,1f,0f);
        if(l instanceof Slime) return new Kind(GEL,NONE,1f,0.6f);
        // Gets cloth and a 0.25 wetness floor, unlike other skeletons, which are bare bone.
        if(l instanceof Stray) return new Kind(BONE,CLOTH,1f,0.25f);
        if(l instanceof AbstractSkeleton || l instanceof SkeletonHorse) return new Kind(BONE,NONE,1f,0f);
        if(l instanceof Husk) return new Kind(DRY,CLOTH,1f,0f);
        if(l instanceof ZombieHorse) return new Kind(ROT,HIDE,1f,0f);
        if(l instanceof Zombie || l instanceof Giant) return new Kind(ROT,CLOTH,1f,0f);
        if(l instanceof Phantom) return new Kind(ROT,NONE,0.7f,0f);
        if(l instanceof Sheep) return new Kind(FLESH,WOOL,1f,0f);
        if(l instanceof Chicken || l instanceof Parrot) return new Kind(FLESH,FEATHER,1f,0f);
        if(l instanceof Sniffer) return new Kind(FLESH,MOSS,1f,0f);
        if(l instanceof AbstractPiglin) return new Kind(FLESH,CLOTH,1.4f,0f);
        if(l instanceof Hoglin) return new Kind(FLESH,FUR,1.4f,0f);
        if(l instanceof Spider || l instanceof Bee) return new Kind(CHITIN,FUR,1f,0f);
        // Checks of `m_6336_` against `MobType` constants come after the class checks, so a class
        // match above always takes priority.
        if(l.m_6336_()==MobType.f_21642_) return new Kind(CHITIN,NONE,1f,0f);
        if(l instanceof AbstractVillager || l instanceof Witch || l.m_6336_()==MobType.f_21643_) return new Kind(FLESH,CLOTH,1f,0f);
        if(l instanceof Wolf || l instanceof Cat || l instanceof Ocelot || l instanceof Fox || l instanceof Rabbit || l instanceof PolarBear || l instanceof Panda || l instanceof Goat || l instanceof Llama || l instanceof Camel || l instanceof Bat) return new Kind(FLESH,FUR,1f,0f);
        if(l instanceof AbstractHorse) return new Kind(FLESH,HIDE,1f,0f);
        if(l instanceof WaterAnimal || l instanceof Axolotl || l.m_6336_()==MobType.f_21644_) return new Kind(FLESH,NONE,1f,0.6f);
        if(l instanceof Frog || l instanceof Turtle) return new Kind(FLESH,HIDE,1f,0.25f);
        // Cover depends only on whether `Limbs.anat` returns non-null.
        if(l.m_6336_()==MobType.f_21641_) return new Kind(ROT,Limbs.anat(l)!=null?CLOTH:NONE,1f,0f);
        return new Kind(FLESH,HIDE,1f,0f);
    }

    /**
     * Builds a mob's state once and caches it. Every later event and tick reuses the same object
     * until `step` removes it at rest or the entity is collected.
     */
    static St stateOf(Mob m){
        St s=ST.get(m);
        if(s==null){
            s=new St(kindOf(m));
            float cm=s.coverMax();
            // Every belt starts at full cover before per-kind exceptions.
            for(int b=0;b<3;b++) s.c[b]=cm;
            // A pumpkin covers at most the head belt, and the head only when `m_29930_` holds on a
            // snow golem.
            if(s.kind.cover==PUMPKIN){
                s.c[0]=s.c[1]=0f;
                if(!(m instanceof SnowGolem sg&&sg.m_29930_())) s.c[2]=0f;
            }
            // A sheep for which `m_29875_` holds starts with no wool on any belt.
            if(m instanceof Sheep sh&&sh.m_29875_()) s.c[0]=s.c[1]=s.c[2]=0f;
            // Drowned, or mobs for which `m_20069_` holds, start soaked; others start at their
            // kind's floor.
            s.wet=(m instanceof Drowned||m.m_20069_())?1f:s.kind.wetFloor;
            double vol=m.m_20205_()*m.m_20205_()*m.m_20206_();
            // Size grows with the cube root of box volume and is clamped to 0.6–1.6. A volume of
            // exactly 0.702 gives 0.6+0.4*1 = 1.0. Eight times that gives 0.6+0.8 = 1.4, which
            // raises every belt's threshold by 40%.
            s.size=Mth.m_14036_(0.6f+0.4f*(float)Math.cbrt(vol/0.702),0.6f,1.6f);
            // Saved values are loaded after the defaults so they override cover and skin. Armour
            // is read last because it does not persist.
            read(m,s); armour(m,s);
            ST.put(m,s);
        }
        return s;
    }

    /**
     * Gate used by every entry point: only `Mob`s for which `m_5825_` is false, and only while
     * living fire is enabled.
     */
    static boolean ours(LivingEntity l){
        return l instanceof Mob&&!l.m_5825_()&&MovesConfig.livingFire();
    }

    /**
     * Per-tick entry. Mobs without state and without fire ticks are skipped, except that once
     * every 64 ticks (when the tick count masked by 63 is 9) a mob with saved data is reloaded so
     * its char and skin can mend back to rest.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e){
        LivingEntity l=e.getEntity();
        if(l.m_9236_().f_46443_||!(l instanceof Mob m)) return;
        // Mobs excluded by `m_5825_` are never modelled; `Blaze` and `MagmaCube` among them only
        // heat their neighbours every 5 ticks.
        if(l.m_5825_()){
            if((l instanceof Blaze||l instanceof MagmaCube)&&l.f_19797_%5==0&&MovesConfig.livingFire())
                radiate(l,null,l instanceof MagmaCube?1.5f:1f);
            return;
        }
        // Turning the config off drops existing states on their next tick, without saving them.
        St s=ST.get(l);
        int ticksLeft=l.m_20094_();
        if(s==null){
            if(ticksLeft<=0&&((l.f_19797_&63)!=9||!l.getPersistentData().m_128441_(KEY))) return;
            if(!MovesConfig.livingFire()) return;
            s=stateOf(m);
        } else if(!MovesConfig.livingFire()){ ST.remove(l); return; }
        // Passes the fire counter read before `step` rewrites it.
        step(m,s,ticksLeft);
    }

    /**
     * One tick of the model in a fixed order: gather heat sources, apply event heat, clear the
     * one-tick flags, update wetness, douse, then per-belt heat, ignition, flame, cover, skin,
     * char and damage. After that it dries the mob, applies `special`, deals damage, spreads fire,
     * syncs and saves. Moving the flag reset after the belt loop would let a flag count twice.
     */
    static void step(Mob m, St s, int ticksLeft){
        Kind kd=s.kind;
        int tick=m.f_19797_;
        // `step` leaves the counter at `rftSet` (41 while burning), so a reading above one below
        // that means the counter was raised since the last tick.
        int baseline=s.rftSet>0?s.rftSet-1:0;
        // fire ticks above what was last set here mean something else set the mob alight
        boolean hitNow=ticksLeft>baseline;
        // Seconds of fire the new value implies, clamped to 1–15; for example 100 ticks left gives
        // 5.
        int sec=Math.min(15,Math.max(1,ticksLeft/20));

        // Direct heat per belt from blocks and lava this tick, in intensity units before dividing
        // by the threshold.
        float[] feed=new float[3];
        // Height is floored at 0.3 so belt spans never collapse to zero width.
        float eh=Math.max(0.3f,m.m_20206_());
        double fy=m.m_20186_();
        boolean direct=false;
        // Blocks are scanned only after a fire-damage event or a counter rise, to avoid a box scan
        // for every mob every tick.
        if(s.inFire||hitNow) direct|=contact(m,feed,fy,eh);
        boolean lava=m.m_20077_();
        if(lava){
            float ld=(float)m.m_204036_(FluidTags.f_13132_);
            // Each belt gets 2 plus up to 12 by how much of it lies under the fluid height; for
            // example, the bottom third fully submerged gets 14.
            for(int b=0;b<3;b++) feed[b]+=12f*overlap(0,ld,eh*b/3f,eh*(b+1)/3f)+2f;
            direct=true;
        }
        // The hot-damage flag only warms the legs.
        if(s.hot) feed[0]+=0.6f;
        // Fire damage with no burning block found still counts as direct contact at the legs.
        if(s.inFire&&!direct){ feed[0]+=2f; direct=true; }
        // Lightning adds 3 pending heat and a quarter of full char to every belt at once.
        if(s.lightning){
            for(int b=0;b<3;b++){ s.pend[b]+=3f; s.k[b]=Math.min(1f,s.k[b]+0.25f); }
        } else if(hitNow&&!direct){
            // A counter rise within 2 ticks of `struck` is treated as a hit at that height. With
            // `sec` 5, p = 1.4 goes to the hit belt and 0.35 to each neighbour.
            if(tick-s.hitTick<=2){
                int b=belt(s.hitH);
                float p=0.4f+0.2f*sec;
                s.pend[b]+=p;
                if(b>0) s.pend[b-1]+=p*0.25f;
                if(b<2) s.pend[b+1]+=p*0.25f;
                s.k[b]=Math.min(1f,s.k[b]+0.03f);
            } else if(sunlit(m)){
                s.pend[2]+=0.45f; s.pend[1]+=0.25f; s.pend[0]+=0.08f;
            } else {
                float p=0.15f*sec;
                for(int b=0;b<3;b++) s.pend[b]+=p;
            }
        }
        // These flags cover only events since the last tick, so they are cleared once consumed.
        s.inFire=s.inLava=s.hot=s.lightning=false;
        // Armour is refreshed every 16 ticks, not every tick.
        if((tick&15)==3) armour(m,s);

        // Current wetting comes from `m_20071_` or `f_146808_`; only `m_20069_` sets full wetness
        // at once.
        boolean wetNow=m.m_20071_()||m.f_146808_;
        if(m.m_20069_()) s.wet=1f;
        else if(wetNow) s.wet=Math.min(1f,s.wet+0.15f*DT);

        boolean resist=m.m_21023_(MobEffects.f_19607_);
        float had=s.maxF();
        // Wetting drops every flame to zero and keeps 40% of the heat. A counter that ran out on
        // its own, with nothing new and not in lava, also ends the flames, keeping half the heat.
        if(wetNow&&!lava&&had>0f){
            for(int b=0;b<3;b++){ s.f[b]=0f; s.h[b]*=0.4f; }
            s.ev|=E_DOUSE;
        } else if(ticksLeft<=0&&!hitNow&&s.rftSet>0&&!lava){
            for(int b=0;b<3;b++){ s.f[b]=0f; s.h[b]*=0.5f; }
            s.ev|=E_DOUSE;
        }

        // Uncovered metal, snow, gel and shell bodies never get a flame from the skin term.
        boolean exposed=kd.mat<=CHITIN||kd.cover!=NONE;
        float chip=0f,gain=0f;
        for(int b=0;b<3;b++){
            // Cover counts as present only above 0.02, matching where burning cover snaps to zero.
            boolean covered=s.c[b]>0.02f;
            // Threshold example: a furred flesh mob of size 1 with no armour and dry gives
            // min(0.55,1.0) = 0.55. Fully wet gives 0.55*4 = 2.2, so water quadruples the heat
            // needed.
            float thr=(covered?Math.min(CIG[kd.cover],MIG[kd.mat]):MIG[kd.mat])*kd.ig*s.size*s.arm[b]*(1f+3f*s.wet);
            float below=b>0?s.f[b-1]:0f;
            float above=b<2?s.f[b+1]:0f;
            // Flame below climbs into this belt at 0.9 weight and flame above leaks down at 0.25.
            float inHeat=(feed[b]+0.9f*below+0.25f*above)/thr;
            // The belt's own flame keeps heating it. Pending heat is added as one lump, not per
            // tick.
            s.h[b]+=inHeat*DT+s.pend[b]/thr+s.f[b]*DT;
            s.pend[b]=0f;
            // Cooling grows with heat, so heat settles where input balances loss; metal cools
            // about a third as fast.
            float cool=kd.mat==METAL?0.05f+0.04f*s.h[b]:0.15f+0.12f*s.h[b];
            if(wetNow) cool+=1f;
            s.h[b]=Math.max(0f,s.h[b]-s.h[b]*cool*DT);
            // A wet belt cannot pass 0.85 heat; the excess dries the mob instead. For example,
            // heat 1.2 with wet 0.8 leaves heat 0.85 and wet 0.695.
            if(s.wet>0.3f&&s.h[b]>0.85f){ s.wet=Math.max(kd.wetFloor,s.wet-(s.h[b]-0.85f)*0.3f); s.h[b]=0.85f; }

            // a snow golem's pumpkin only covers the head belt
            if(kd.cover==PUMPKIN&&b<2) covered=false;
            // The flame ceiling is the cover's ceiling plus skin scaled by remaining skin to the
            // 1.5 power, capped at 1.
            float ignite=Math.min(1f,(covered?CFLAME[kd.cover]:0f)+SKIN[kd.mat]*(float)Math.pow(s.g[b],1.5));
            // Strong direct heat raises the ceiling to feed/2.5 on any belt that can burn at all.
            if(feed[b]>0.5f&&(covered||SKIN[kd.mat]>0f)) ignite=Math.max(ignite,Math.min(1f,feed[b]/2.5f));
            // Non-exposed bodies burn only at a snow golem's covered head.
            if(!exposed&&!(kd.cover==PUMPKIN&&b==2&&covered)) ignite=0f;
            // Ignition needs heat of at least 1 and a usable ceiling; a new flame starts at 0.12,
            // not at its ceiling.
            if(s.f[b]<0.05f&&s.h[b]>=1f&&ignite>0.05f){
                s.f[b]=0.12f; s.ev|=E_IGNITE; ignitions++; lastIgnite=m.m_6095_().m_147048_()+" belt "+b;
            }
            if(s.f[b]>0f){
                // Flame fades when the belt cools below 0.45, grows toward its ceiling, or slowly
                // sags when above it.
                if(s.h[b]<0.45f) s.f[b]-=0.8f*DT;
                else if(s.f[b]<ignite) s.f[b]=Math.min(ignite,s.f[b]+(covered?CGROW[kd.cover]:0.6f)*DT);
                else s.f[b]-=0.4f*DT;
                // Weak flames snap to zero so a belt cannot flicker at tiny values forever.
                if(s.f[b]<0.03f) s.f[b]=0f;
            }
            float fl=s.f[b];
            if(fl>0f){
                if(covered){
                    // Cover is used up by flame; at flame 1 on fur it takes about 0.25/0.45 ≈ 0.56
                    // units per 20 ticks.
                    s.c[b]-=fl*CBURN[kd.cover]*DT;
                    // Once cover is gone the belt flares. Wool and feathers then collapse to flame
                    // 0.3 and lose 40% of their heat, and the damage below uses the reduced flame.
                    if(s.c[b]<=0.02f){ s.c[b]=0f; s.ev|=E_FLARE;
                        if(kd.cover==WOOL||kd.cover==FEATHER){ s.f[b]=Math.min(s.f[b],0.3f); s.h[b]*=0.6f; fl=s.f[b]; } }
                }
                // Flame wears away skin, and far more slowly while cover shields it.
                s.g[b]=Math.max(0f,s.g[b]-fl*0.25f*(covered?0.3f:1f)*DT);
                // Fire resistance cuts char gain to a tenth but does not stop flames.
                if(CHAR[kd.mat]>0f) s.k[b]+=fl*CHAR[kd.mat]*(covered?0.3f:1f)*DT*(resist?0.1f:1f);
            }
            // Char also builds from unburning heat above 0.5 and from direct feed above 3.
            if(CHAR[kd.mat]>0f) s.k[b]+=((fl<=0f?Math.max(0f,s.h[b]-0.5f)*0.04f:0f)+(feed[b]>3f?feed[b]*0.03f:0f))*DT*(resist?0.1f:1f);
            s.k[b]=Math.min(1f,s.k[b]);

            // Flame on bare belts hurts 1.6 times as much as flame on cover.
            gain+=W[b]*fl*(covered?1f:1.6f)*DMG[kd.mat];
            // Metal, snow and gel take heat-only damage above their own heat levels, whether or
            // not they burn.
            if(kd.mat==METAL) chip+=W[b]*Math.max(0f,s.h[b]-2f)*0.5f;
            else if(kd.mat==SNOW) chip+=W[b]*Math.max(0f,s.h[b]-0.35f)*2f;
            else if(kd.mat==GEL) chip+=W[b]*Math.max(0f,s.h[b]-0.6f)*1.6f;
            // A burning pumpkin head adds extra damage.
            if(kd.cover==PUMPKIN&&b==2&&fl>0f) gain+=0.2f*fl;
        }
        if(!m.m_20069_()){
            // Drying grows with the hottest belt above 0.2 and never goes below the kind's floor.
            float dry=(wetNow?0f:0.01f)+0.4f*Math.max(0f,s.maxH()-0.2f);
            s.wet=Math.max(kd.wetFloor,s.wet-dry*DT);
        }
        // `special` runs after the belt loop so it sees this tick's cover, flame and events.
        special(m,s);

        // Fire resistance discards accumulated damage completely.
        if(resist) s.acc=0f;
        else {
            // Damage accrues fractionally and is dealt one point at a time; for example, gain 0.5
            // takes 40 ticks to reach 1.
            s.acc+=(gain+chip)*DT;
            if(s.acc>=1f&&m.m_6084_()){
                // The flag is reset in `finally` so a throwing hurt call cannot leave `attacked`
                // permanently letting that damage type through.
                ours=true; boolean dealt;
                try { dealt=m.m_6469_(m.m_269291_().m_269549_(),1f); } finally { ours=false; }
                // A rejected hit keeps the total, capped at 2, so it is retried without growing
                // without bound.
                s.acc=dealt?s.acc-1f:Math.min(s.acc,2f);
            }
        }
        float mf=s.maxF();
        // Spreading runs every 5 ticks, and only while some belt burns.
        if(mf>0f&&tick%5==0) spread(m,s,eh);
        if(s.ev!=0) sounds(m,s);
        // While any belt has flame of at least 0.05 the counter is held at 41; otherwise it is
        // cleared to -1.
        int wantF=mf>=0.05f?41:-1;
        if(m.m_20094_()!=wantF) m.m_7311_(wantF);
        // Recorded so the next step can detect counter rises from elsewhere.
        s.rftSet=wantF;
        // Acting means burning or holding noticeable heat; idle ticks are counted for `mend`.
        boolean acting=mf>0f||s.maxH()>0.05f;
        s.quiet=acting?0:s.quiet+1;
        if(!acting&&tick%20==0) mend(m,s);
        // Called every tick; `send` itself decides whether anything changed enough.
        send(m,s,false,null);
        if(tick%40==0){
            // Every 40 ticks, a fully rested mob loses its state and saved tag; otherwise the
            // saved tag is refreshed.
            if(!acting&&rest(s)){ ST.remove(m); m.getPersistentData().m_128473_(KEY); if(s.rftSet>0) m.m_7311_(-1); }
            else write(m,s);
        }
    }

    /**
     * Per-mob-type side effects of the belt state; called once per step after the belt loop.
     */
    static void special(Mob m, St s){
        if(m instanceof Sheep sh){
            // When `m_29875_` holds, wool is gone, and any colour saved before burning is
            // restored.
            if(sh.m_29875_()){ s.c[0]=s.c[1]=s.c[2]=0f; if(s.wool>=0){ sh.m_29855_(DyeColor.m_41053_(s.wool)); s.wool=-1; } }
            else if(s.c[1]>0f&&s.c[1]<0.85f*s.coverMax()&&s.maxF()>0f){
                DyeColor burnt=s.c[1]<0.2f?DyeColor.BLACK:s.c[1]<0.5f?DyeColor.GRAY:DyeColor.LIGHT_GRAY;
                if(s.wool<0) s.wool=sh.m_29874_().m_41060_();
                // Shade only goes darker, never lighter, while wool burns.
                if(shade(burnt)>shade(sh.m_29874_())) sh.m_29855_(burnt);
            } else if(s.c[1]<=0f){
                // Wool burnt off in a flare calls `m_29878_(true)`, clears all belts and restores
                // the colour. Cover at zero without a flare is refilled to full.
                if((s.ev&E_FLARE)!=0){ sh.m_29878_(true); s.c[0]=s.c[2]=0f;
                    if(s.wool>=0){ sh.m_29855_(DyeColor.m_41053_(s.wool)); s.wool=-1; }
                    flares++; }
                else s.c[0]=s.c[1]=s.c[2]=s.coverMax();
            }
        } else if(m instanceof SnowGolem sg){
            // The head cover burning off in a flare calls `m_29936_(false)`; whenever `m_29930_`
            // is false the head cover stays zero.
            if(sg.m_29930_()&&s.c[2]<=0f&&(s.ev&E_FLARE)!=0){ sg.m_29936_(false); flares++; }
            else if(!sg.m_29930_()) s.c[2]=0f;
        } else if(m instanceof Creeper cp){
            // `core` sums torso flame over time and is never reduced here.
            s.core+=s.f[1]*DT;
            // The fuse is triggered once, when core reaches 1.2 or torso heat reaches 3, and only
            // while `m_32311_` is false.
            if(!cp.m_32311_()&&(s.core>=1.2f||s.h[1]>=3f)){ cp.m_32312_(); s.ev|=E_FUSE; fuses++; }
        } else if(m instanceof Phantom ph&&s.f[1]>=0.35f){
            // A burning torso damps horizontal speed by 3% per tick and pushes down 0.06 per unit
            // of flame.
            ph.m_20256_(ph.m_20184_().m_82542_(0.97,1,0.97).m_82520_(0,-0.06*s.f[1],0));
        }
    }

    /**
     * Ranks the burnt shades so sheep colour only ever darkens; other colours rank 0.
     */
    static int shade(DyeColor d){ return d==DyeColor.BLACK?3:d==DyeColor.GRAY?2:d==DyeColor.LIGHT_GRAY?1:0; }

    /**
     * Scans every block the slightly grown box touches for fire-tagged blocks and lit campfires.
     * Each belt keeps the strongest source weighted by vertical overlap, and the method returns
     * whether any source was found.
     */
    static boolean contact(Mob m,float[] into,double feet,float h){
        // The small growth catches blocks the box just touches, such as fire directly underneath.
        AABB box=m.m_20191_().m_82406_(0.0001);
        boolean any=false; Level lvl=m.m_9236_();
        int x0=Mth.m_14107_(box.f_82288_),x1=Mth.m_14107_(box.f_82291_);
        int y0=Mth.m_14107_(box.f_82289_),y1=Mth.m_14107_(box.f_82292_);
        int z0=Mth.m_14107_(box.f_82290_),z1=Mth.m_14107_(box.f_82293_);
        BlockPos.MutableBlockPos at=new BlockPos.MutableBlockPos();
        for(int x=x0;x<=x1;x++) for(int y=y0;y<=y1;y++) for(int z=z0;z<=z1;z++){
            BlockState bs=lvl.m_8055_(at.m_122178_(x,y,z));
            float inten,hgt;
            // Fire-tagged blocks fill their whole block height, with one specific block at 3
            // instead of 2.
            if(bs.m_204336_(BlockTags.f_13076_)){ inten=bs.m_60713_(Blocks.f_50084_)?3f:2f; hgt=1f; }
            else if(bs.m_60734_() instanceof CampfireBlock&&bs.m_61143_(CampfireBlock.f_51227_)){
                // Lit campfires reach half a block high at 2.4 or 1.6.
                inten=bs.m_60713_(Blocks.f_50684_)?2.4f:1.6f; hgt=0.5f;
            } else continue;
            any=true;
            // Source span is measured from the mob's feet so it lines up with belt spans.
            float z2=(float)(y-feet), z3=z2+hgt;
            // Takes the max, not the sum, so standing in several fire blocks is no hotter than
            // standing in one.
            for(int b=0;b<3;b++) into[b]=Math.max(into[b],inten*overlap(z2,z3,h*b/3f,h*(b+1)/3f));
        }
        return any;
    }

    // share of the span [z0,z1] covered by [z2,z3]
    static float overlap(float z2,float z3,float z0,float z1){
        // Example: a source over [0,0.5] against a belt [0,0.6] gives 0.5/0.6 ≈ 0.83; disjoint
        // spans give 0.
        float o=Math.min(z3,z1)-Math.max(z2,z0);
        return o<=0f?0f:Math.min(1f,o/Math.max(0.001f,z1-z0));
    }

    /**
     * Maps a hit height to a belt: below 0.36 legs, below 0.68 torso, else head.
     */
    static int belt(float z){ return z<0.36f?0:z<0.68f?1:2; }

    /**
     * True only when `m_46461_` holds on the level, `m_213856_` is above 0.5, and `m_45527_` holds
     * at the mob's eye position.
     */
    static boolean sunlit(Mob m){
        Level l=m.m_9236_();
        return l.m_46461_()&&m.m_213856_()>0.5f
                &&l.m_45527_(BlockPos.m_274561_(m.m_20185_(),m.m_20188_(),m.m_20189_()));
    }

    static void armour(Mob m,St s){
        // Legs armour counts fully, and boots can only raise it. Plain leggings and plain boots
        // give 1.5*max(1, 1.35) = 2.025.
        s.arm[0]=guard(m,EquipmentSlot.LEGS)*Math.max(1f,guard(m,EquipmentSlot.FEET)*0.7f+0.3f);
        s.arm[1]=guard(m,EquipmentSlot.CHEST);
        s.arm[2]=guard(m,EquipmentSlot.HEAD);
    }

    static float guard(Mob m,EquipmentSlot sl){
        ItemStack it=m.m_6844_(sl);
        // An empty slot leaves the threshold unchanged.
        if(it.m_41619_()) return 1f;
        // Any item gives 1.5, plus a quarter per level of the enchantment read.
        return 1.5f*(1f+0.25f*EnchantmentHelper.m_44843_(Enchantments.f_44966_,it));
    }

    /**
     * Heats neighbours every call; may also set fire to the block at the mob's feet when its legs
     * burn strongly.
     */
    static void spread(Mob m,St s,float h){
        radiate(m,s,1.2f);
        // Block fire needs leg flame of at least 0.5 and the config switch on.
        if(s.f[0]<0.5f||!MovesConfig.mobsSpreadFire()) return;
        Level lvl=m.m_9236_(); GameRules rules=lvl.m_46469_();
        // Both game rules checked here must be on.
        if(!rules.m_46207_(GameRules.f_46132_)||!rules.m_46207_(GameRules.f_46131_)) return;
        // The chance grows with leg flame; for example, 0.8 gives a 2% chance per call.
        if(m.m_217043_().m_188501_()>=0.025f*s.f[0]) return;
        BlockPos p=m.m_20183_(); BlockState here=lvl.m_8055_(p);
        // The fire goes in the mob's own block if that block passes both checks here, or if it is
        // empty above a flammable block.
        boolean wood=here.m_247087_()&&here.isFlammable(lvl,p,Direction.UP)
                ||here.m_60795_()&&lvl.m_8055_(p.m_7495_()).isFlammable(lvl,p.m_7495_(),Direction.UP);
        if(!wood) return;
        BlockState fire=BaseFireBlock.m_49245_(lvl,p);
        // Placed only if the chosen fire state passes its own placement check.
        if(fire.m_60710_(lvl,p)) lvl.m_7731_(p,fire,11);
    }

    // heats nearby mobs; a null state radiates as if every belt were fully aflame
    static void radiate(LivingEntity l,St th,float flux){
        // A quarter-block growth reaches mobs touching or nearly touching the source.
        AABB box=l.m_20191_().m_82400_(0.25);
        float h=Math.max(0.3f,l.m_20206_()); double feet=l.m_20186_();
        // Neighbours that pass `ours` get state created for them by this call even if they were
        // never burning.
        for(Mob m:l.m_9236_().m_6443_(Mob.class,box,e->e!=l&&e.m_6084_()&&ours(e))){
            St s=stateOf(m);
            float eh=Math.max(0.3f,m.m_20206_()); float ez=(float)(m.m_20186_()-feet);
            for(int b=0;b<3;b++){
                float flame=th==null?1f:th.f[b];
                // Belts with flame under 0.2 give no heat.
                if(flame<0.2f) continue;
                float z0=h*b/3f,z1=h*(b+1)/3f;
                for(int c=0;c<3;c++){
                    float ov=overlap(z0,z1,ez+eh*c/3f,ez+eh*(c+1)/3f);
                    // Heat goes to each target belt by how much of it overlaps the source belt
                    // vertically, offset by the height difference between their feet.
                    s.pend[c]+=flux*flame*ov*5f*DT;
                }
            }
        }
    }

    /**
     * Plays at most one ignite and one flare sound per step, based on this tick's event bits.
     */
    static void sounds(Mob m,St s){
        Level l=m.m_9236_();
        if((s.ev&E_IGNITE)!=0) l.m_6263_(null,m.m_20185_(),m.m_20186_()+m.m_20206_()*0.5,m.m_20189_(),SoundEvents.f_11874_,SoundSource.NEUTRAL,0.3f,1.2f+m.m_217043_().m_188501_()*0.3f);
        if((s.ev&E_FLARE)!=0) l.m_6263_(null,m.m_20185_(),m.m_20186_()+m.m_20206_()*0.5,m.m_20189_(),SoundEvents.f_11936_,SoundSource.NEUTRAL,1.4f,1.3f);
    }

    static void mend(Mob m,St s){
        Kind kd=s.kind;
        // Healing starts only after 600 idle ticks, only for living flesh or chitin bodies, and
        // skips mobs of one `MobType`. It runs once per 20 ticks from `step`.
        if(s.quiet<600||m.m_6336_()==MobType.f_21641_||(kd.mat!=FLESH&&kd.mat!=CHITIN)||!m.m_6084_()) return;
        // Each call removes 0.003 char, restores 0.005 skin and regrows 0.4% of regrowable cover.
        for(int b=0;b<3;b++){
            s.k[b]=Math.max(0f,s.k[b]-0.003f);
            s.g[b]=Math.min(1f,s.g[b]+0.005f);
            if(kd.cover==FUR||kd.cover==HIDE||kd.cover==FEATHER||kd.cover==MOSS)
                s.c[b]=Math.min(s.coverMax(),s.c[b]+0.004f*s.coverMax());
        }
    }

    /**
     * True when nothing differs from a fresh state: no flame, no heat, no char, full skin,
     * regrowable cover full, no wool colour saved and wetness at its floor.
     */
    static boolean rest(St s){
        byte c=s.kind.cover;
        boolean regrows=c==FUR||c==HIDE||c==FEATHER||c==MOSS;
        for(int b=0;b<3;b++){
            if(s.f[b]>0||s.h[b]>0.02f||s.k[b]>0.005f||s.g[b]<0.99f) return false;
            // Wool, cloth and other non-regrowing cover are not required to be full, so a sheared
            // or burnt coat does not block rest.
            if(regrows&&s.c[b]<s.coverMax()-0.01f) return false;
        }
        return s.wool<0&&s.wet<=s.kind.wetFloor+0.01f;
    }

    /**
     * Sends the snapshot either to one player (no bookkeeping) or to all trackers. Broadcasts are
     * skipped unless forced, an event fired, the mob is burning and 10 ticks have passed, or a
     * value moved beyond its tolerance.
     */
    static void send(Mob m,St s,boolean force,ServerPlayer only){
        byte[] b=pack(m,s);
        boolean burning=s.maxF()>0f||s.maxH()>0.3f;
        int tick=m.f_19797_;
        // skip the packet unless some value moved past its tolerance
        if(!force&&only==null&&s.ev==0&&(!burning||tick-s.sentTick<10)){
            boolean moved=false;
            // Only the first 13 bytes are tolerance-checked; the kind bytes never change, and
            // events are handled above.
            for(int i=0;i<13&&!moved;i++){
                int v=b[i]&0xFF,old=s.sent[i]&0xFF;
                // Tolerances in byte steps: 12 for flame, 10 for heat, 8 for char, 12 for cover
                // and 25 for wetness.
                int tol=i<3?12:i<6?10:i<9?8:i<12?12:25;
                // Any value crossing to or from zero always counts as a change.
                moved=Math.abs(v-old)>tol||(v==0)!=(old==0);
            }
            // The flag byte is compared exactly.
            if(!moved&&b[16]==s.sent[16]) return;
        }
        MovePackets.Burn msg=new MovePackets.Burn(m.m_19879_(),b);
        // Single-player sends leave `sent` and `ev` untouched, so later broadcast diffs stay
        // relative to what all trackers last received.
        if(only!=null) MovesNetwork.toPlayer(only,msg);
        else {
            MovesNetwork.toTracking(m,msg);
            // Events are cleared only after a broadcast, so they fire once per packet.
            System.arraycopy(b,0,s.sent,0,b.length);
            s.sentTick=tick; s.ev=0;
        }
    }

    // layout: flame[3], heat[3], char[3], cover[3], wet, mat, cover kind, events, flags
    static byte[] pack(Mob m,St s){
        byte[] b=new byte[17];
        // The floor keeps the cover ratio finite for kinds with no cover.
        float cm=Math.max(0.001f,s.coverMax());
        for(int i=0;i<3;i++){
            b[i]=(byte)Math.round(Mth.m_14036_(s.f[i],0f,1f)*255f);
            // Heat is stored in fiftieths: 1.0 becomes 50, and anything from 5.1 up saturates at
            // 255.
            b[3+i]=(byte)Math.round(Mth.m_14036_(s.h[i]*50f,0f,255f));
            b[6+i]=(byte)Math.round(Mth.m_14036_(s.k[i],0f,1f)*255f);
            // Char, flame, cover ratio and wetness map 0–1 to 0–255.
            b[9+i]=(byte)Math.round(Mth.m_14036_(s.c[i]/cm,0f,1f)*255f);
        }
        b[12]=(byte)Math.round(Mth.m_14036_(s.wet,0f,1f)*255f);
        b[13]=s.kind.mat; b[14]=s.kind.cover; b[15]=s.ev;
        // The resist flag uses the same effect check as `step`.
        b[16]=(byte)((m.m_21023_(MobEffects.f_19607_)?F_RESIST:0)|(s.dead?F_DEAD:0));
        return b;
    }

    /**
     * Loads only slow-changing values; heat, flame and pending heat always start at zero.
     */
    static void read(Mob m,St s){
        CompoundTag tag=m.getPersistentData();
        if(!tag.m_128441_(KEY)) return;
        CompoundTag t=tag.m_128469_(KEY);
        for(int i=0;i<3;i++){
            // Char keys are read unconditionally, so a missing key reads as zero.
            s.k[i]=t.m_128457_("k"+i);
            // Missing cover or skin keys keep the defaults `stateOf` set.
            s.c[i]=t.m_128441_("c"+i)?t.m_128457_("c"+i):s.c[i];
            s.g[i]=t.m_128441_("s"+i)?t.m_128457_("s"+i):1f;
        }
        // Saved wetness can only raise the starting wetness.
        s.wet=Math.max(s.wet,t.m_128457_("w"));
        s.wool=t.m_128441_("wool")?t.m_128451_("wool"):-1;
    }

    /**
     * Replaces the whole saved tag; the wool key is written only while a colour is saved.
     */
    static void write(Mob m,St s){
        CompoundTag t=new CompoundTag();
        for(int i=0;i<3;i++){ t.m_128350_("k"+i,s.k[i]); t.m_128350_("c"+i,s.c[i]); t.m_128350_("s"+i,s.g[i]); }
        t.m_128350_("w",s.wet);
        if(s.wool>=0) t.m_128405_("wool",s.wool);
        m.getPersistentData().m_128365_(KEY,t);
    }

    /**
     * Records a hit at height `h`. Heat is carried over only from a melee attacker that is itself
     * burning or hot, and the hit is marked only when that heat is worth applying or the source
     * counts as instant.
     */
    public static void struck(Mob m,DamageSource src,double h){
        if(!ours(m)) return;
        Entity by=src.m_7639_(), direct=src.m_7640_();
        // Attacker state is used only when the attacker is also the direct entity, so projectiles
        // carry no heat from their shooter.
        St bs=(by instanceof LivingEntity&&by==direct)?ST.get(by):null;
        boolean instant=src.m_269533_(DamageTypeTags.f_268745_)||(direct!=null&&direct.m_6060_())
                ||(by instanceof LivingEntity a&&(by==direct&&EnchantmentHelper.m_44914_(a)>0));
        // Example: attacker max flame 0.5 and torso heat 1.0 give 0.3+0.1 = 0.4, so the hit belt
        // gets 0.6 pending heat.
        float pending=bs==null?0f:bs.maxF()*0.6f+Math.max(0f,bs.h[1]-0.8f)*0.5f;
        // Mobs are not given state by harmless hits.
        if(!instant&&pending<0.1f) return;
        St s=stateOf(m);
        // The marked time lets `step` place a counter rise from this hit on the right belt within
        // 2 ticks.
        s.hitTick=m.f_19797_; s.hitH=(float)h;
        if(pending>=0.1f) s.pend[belt((float)h)]+=pending*1.5f;
    }

    /**
     * Turns incoming fire, lava and hot damage into one-tick flags for `step` and blocks one
     * damage type unless `step` is dealing it itself.
     */
    @SubscribeEvent
    public static void attacked(LivingAttackEvent e){
        LivingEntity l=e.getEntity(); DamageSource src=e.getSource();
        if(l.m_9236_().f_46443_||!(l instanceof Mob m)||!ours(l)) return;
        if(src.m_276093_(DamageTypes.f_268468_)){ if(!ours) e.setCanceled(true); return; }
        // Any other damage is ignored here.
        boolean fire=src.m_276093_(DamageTypes.f_268631_),lava=src.m_276093_(DamageTypes.f_268546_),hot=src.m_276093_(DamageTypes.f_268434_);
        if(!fire&&!lava&&!hot) return;
        St s=stateOf(m);
        s.inFire|=fire; s.inLava|=lava; s.hot|=hot;
        // Metal and shell bodies take no fire or hot damage, although the flags still heat them.
        if((fire||hot)&&(s.kind.mat==METAL||s.kind.mat==SHELL)) e.setCanceled(true);
    }

    /**
     * Only sets a flag; the heat is applied on the mob's next step.
     */
    @SubscribeEvent
    public static void lightning(EntityStruckByLightningEvent e){
        if(e.getEntity().m_9236_().f_46443_||!(e.getEntity() instanceof Mob m)||!ours(m)) return;
        stateOf(m).lightning=true;
    }

    /**
     * Healing reduces char on every belt by half the healed share of the value read by `m_21233_`.
     * For example, 4 healed out of 20 removes 0.1 char.
     */
    @SubscribeEvent
    public static void healed(LivingHealEvent e){
        LivingEntity l=e.getEntity();
        St s=l.m_9236_().f_46443_?null:ST.get(l);
        if(s==null||e.getAmount()<=0f) return;
        // Mobs of that one `MobType` heal char only when their body is flesh.
        if(l.m_6336_()==MobType.f_21641_&&s.kind.mat!=FLESH) return;
        // The divisor is floored at 1 so small or zero values cannot blow up the share.
        float part=e.getAmount()/Math.max(1f,l.m_21233_())*0.5f;
        for(int b=0;b<3;b++) s.k[b]=Math.max(0f,s.k[b]-part);
    }

    /**
     * Marks the state dead and forces one last broadcast so trackers see the dead flag.
     */
    @SubscribeEvent
    public static void died(LivingDeathEvent e){
        LivingEntity l=e.getEntity();
        St s=l.m_9236_().f_46443_?null:ST.get(l);
        if(s==null||!(l instanceof Mob m)) return;
        s.dead=true;
        send(m,s,true,null);
    }

    /**
     * Alters drops by burn state. Heavy char removes stacks matching `m_41614_`; lost cover or
     * moderate char removes the listed items and tag. Ashed remains may then gain one stack at a
     * 50% chance.
     */
    @SubscribeEvent
    public static void drops(LivingDropsEvent e){
        LivingEntity l=e.getEntity();
        St s=l.m_9236_().f_46443_?null:ST.get(l);
        if(s==null) return;
        float charred=s.meanK();
        // Kinds with no cover count as fully covered, so only char can mark them bleached.
        float cov=s.coverMax()<=0f?1f:(s.c[0]+s.c[1]+s.c[2])/(3f*s.coverMax());
        // Char of at least 0.8 counts as ash; cover below 30% or char of at least 0.6 counts as
        // bleached.
        boolean ash=charred>=0.8f, bleached=cov<0.3f||charred>=0.6f, bones=false;
        Iterator<ItemEntity> it=e.getDrops().iterator();
        while(it.hasNext()){
            ItemEntity ie=it.next(); ItemStack s2=ie.m_32055_();
            // `bones` records whether any stack was removed by the ash rule, which also permits
            // the added drop below.
            if(ash&&s2.m_41614_()){ it.remove(); bones=true; }
            else if(bleached&&(s2.m_150930_(Items.f_42402_)||s2.m_150930_(Items.f_42454_)||s2.m_150930_(Items.f_42649_)||s2.m_204117_(ItemTags.f_13167_)))
                it.remove();
        }
        byte mt=s.kind.mat;
        // The extra stack needs ash, and either a removed stack or a rot, dry or flesh body.
        if(ash&&(bones||mt==ROT||mt==DRY||mt==FLESH)&&l.m_217043_().m_188501_()<0.5f)
            e.getDrops().add(new ItemEntity(l.m_9236_(),l.m_20185_(),l.m_20186_()+0.3,l.m_20189_(),new ItemStack(Items.f_42500_)));
    }

    /**
     * Gives a newly tracking player the current snapshot at once, reloading saved state if the mob
     * has none cached.
     */
    @SubscribeEvent
    public static void seen(PlayerEvent.StartTracking e){
        if(!(e.getTarget() instanceof Mob m)||!(e.getEntity() instanceof ServerPlayer p)) return;
        St s=ST.get(m);
        // State is built only for mobs with a saved tag that `ours` accepts.
        if(s==null&&m.getPersistentData().m_128441_(KEY)&&ours(m)) s=stateOf(m);
        if(s!=null) send(m,s,true,p);
    }

    /**
     * Returns a fresh array of flame, heat, char and cover per belt followed by wetness, or null
     * when the mob has no state.
     */
    public static float[] probe(LivingEntity l){
        St s=ST.get(l);
        if(s==null) return null;
        return new float[]{s.f[0],s.f[1],s.f[2],s.h[0],s.h[1],s.h[2],s.k[0],s.k[1],s.k[2],s.c[0],s.c[1],s.c[2],s.wet};
    }

    /**
     * Sets every belt's char to `v`, creating state if needed, and broadcasts at once, bypassing
     * the change tolerances.
     */
    public static void debugChar(Mob m,float v){
        St s=stateOf(m);
        for(int b=0;b<3;b++) s.k[b]=v;
        send(m,s,true,null);
    }
}
