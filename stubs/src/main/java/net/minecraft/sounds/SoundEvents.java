// Stand-in for Minecraft's SoundEvents: only the vanilla sounds this mod and the stand-in play; not the real game.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11873_ = register("block.fence_gate.open");
    public static final SoundEvent f_12629_ = register("block.wooden_trapdoor.open");
    public static final SoundEvent f_12347_ = register("item.shield.break");
    public static final SoundEvent f_12346_ = register("item.shield.block");
    public static final SoundEvent f_12317_ = register("entity.player.attack.weak");
    public static final SoundEvent f_12275_ = register("entity.experience_orb.pickup");
    public static final SoundEvent f_11699_ = register("block.bell.use");
    public static final SoundEvent f_12001_ = register("block.wooden_door.open");
    public static final SoundEvent f_11678_ = register("block.barrel.close");
    public static final SoundEvent f_11674_ = register("block.barrel.open");
    public static final SoundEvent f_11886_ = register("item.elytra.flying");
    public static final SoundEvent f_11908_ = register("entity.generic.big_fall");
    public static final SoundEvent f_11916_ = register("entity.generic.small_fall");
    public static final SoundEvent f_12388_ = register("entity.slime.squish");
    public static final SoundEvent f_12319_ = register("entity.player.big_fall");
    public static final SoundEvent f_11708_ = register("block.basalt.break");
    public static final SoundEvent f_11936_ = register("block.fire.ambient");
    public static final SoundEvent f_11937_ = register("block.fire.extinguish");
    public static final SoundEvent f_12331_ = register("block.sand.break");
    public static final SoundEvent f_12058_ = register("entity.iron_golem.damage");
    public static final SoundEvent f_12313_ = register("entity.player.attack.strong");
    // The door barge's impact and its rattle off a door that does not open, registered under their field names.
    public static final SoundEvent f_12599_ = register("f_12599_");
    public static final SoundEvent f_12600_ = register("f_12600_");
    public static final SoundEvent f_12381_ = register("entity.skeleton.hurt");
    public static final SoundEvent f_11675_ = register("item.armor.equip_generic");
    // The aerial aim's hold and start cues, registered under their field names.
    public static final SoundEvent f_215762_ = register("f_215762_");
    public static final SoundEvent f_276532_ = register("f_276532_");
    // Finisher and glory sounds, registered under their field names.
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11710_ = register("f_11710_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12470_ = register("f_12470_");
    public static final SoundEvent f_12514_ = register("f_12514_");
    public static final SoundEvent f_215763_ = register("f_215763_");
    public static final SoundEvent f_215769_ = register("f_215769_");
    public static final SoundEvent f_215771_ = register("f_215771_");
    public static final SoundEvent f_215773_ = register("f_215773_");

    // Lock-on, bow sight and mount vault cues, registered under their field names.
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_11842_ = register("f_11842_");
    public static final SoundEvent f_11686_ = register("f_11686_");
    public static final SoundEvent f_11980_ = register("f_11980_");

    // Rummage and station work sounds, registered under their field names.
    public static final SoundEvent f_184214_ = register("f_184214_");
    public static final SoundEvent f_184215_ = register("f_184215_");
    public static final SoundEvent f_184216_ = register("f_184216_");
    public static final SoundEvent f_12013_ = register("f_12013_");
    public static final SoundEvent f_12016_ = register("f_12016_");
    public static final SoundEvent f_11907_ = register("f_11907_");
    public static final SoundEvent f_11672_ = register("f_11672_");
    public static final SoundEvent f_11770_ = register("f_11770_");
    public static final SoundEvent f_11667_ = register("f_11667_");
    public static final SoundEvent f_11670_ = register("f_11670_");
    public static final SoundEvent f_11679_ = register("f_11679_");
    public static final SoundEvent f_11713_ = register("f_11713_");
    public static final SoundEvent f_11772_ = register("f_11772_");
    public static final SoundEvent f_11998_ = register("f_11998_");
    public static final SoundEvent f_12446_ = register("f_12446_");
    public static final SoundEvent f_12471_ = register("f_12471_");
    public static final SoundEvent f_12634_ = register("f_12634_");
    public static final SoundEvent f_12635_ = register("f_12635_");
    public static final SoundEvent f_11685_ = register("entity.arrow.hit");
    public static final SoundEvent f_11852_ = register("entity.enderman.teleport");
    public static final SoundEvent f_11874_ = register("item.firecharge.use");
    public static final SoundEvent f_11877_ = register("entity.egg.throw");
    public static final SoundEvent f_12018_ = register("entity.item.break");
    public static final SoundEvent f_12019_ = register("entity.item.pickup");
    public static final SoundEvent f_12482_ = register("entity.snowball.throw");
    public static final SoundEvent f_12515_ = register("item.trident.hit_ground");
    public static final SoundEvent f_12516_ = register("item.trident.return");
    // Mob guard, hop, heavy attack and storm cues.
    public static final SoundEvent f_11677_ = register("item.armor.equip_iron");
    public static final SoundEvent f_11669_ = register("block.anvil.land");
    /**
     * Like the field-named sounds above, these two are keyed by their field names, not by the
     * game's sound ids.
     */
    public static final SoundEvent f_144167_ = register("f_144167_");
    public static final SoundEvent f_12376_ = register("f_12376_");
    // World effects: armour clinks and the shake cloud's cue.
    public static final SoundEvent f_11676_ = register("f_11676_");
    public static final SoundEvent f_11673_ = register("f_11673_");
    public static final SoundEvent f_12277_ = register("f_12277_");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.m_262824_(id));
    }
}
