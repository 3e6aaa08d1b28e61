package pl.elnevex.migration.gdx;

import java.util.Locale;

final class ItemIcons {
	/**
	 * Ids that have their own icon; alias accepts any of them unchanged.
	 */
	private static final String[] IDS = { "knight_sword", "knight_helmet", "knight_armor", "knight_boots",
			"knight_shield", "ranger_bow", "ranger_hood", "ranger_leather_armor", "ranger_leather_boots",
			"ranger_shield", "mage_wand", "mage_hat", "mage_cloth_robe", "mage_cloth_boots", "mage_spellbook",
			"hydra_amulet", "marsh_guardian_shield", "marsh_walker_boots", "orc_life_amulet", "troll_amber_shield",
			"ancient_orc_shield", "apple", "apprentice_wand", "bone_dagger", "dragon_scale", "healing_potion",
			"hunter_bow", "iron_armor", "iron_boots", "iron_sword", "leather_armor", "leather_boots",
			"orc_iron_fragment", "rat_fang", "rusty_sword", "wolf_pelt", "wooden_shield" };

	private ItemIcons() {
	}

	/**
	 * Example: definition "Frost_Bow" gives "item/ranger_bow". Definition null with name "Żelazny
	 * Miecz" scans " żelazny miecz" and gives "item/iron_sword". Both null scans " " and gives
	 * null.
	 */
	static String region(String definition, String name) {
		String id = alias(definition);
		if (id == null)
			id = fromText(((definition == null ? "" : definition) + " " + (name == null ? "" : name))
					.toLowerCase(Locale.ROOT));
		return id == null ? null : "item/" + id;
	}

	private static String alias(String definition) {
		if (definition == null || definition.isEmpty())
			return null;
		// Locale.ROOT keeps lowercasing independent of the device language.
		String id = definition.toLowerCase(Locale.ROOT);
		if (id.equals("troll_hide"))
			return "wolf_pelt";
		if (id.equals("ice_crystal"))
			return "dragon_scale";
		if (id.equals("troll_hide_armor"))
			return "leather_armor";
		if (id.equals("frost_wand"))
			return "mage_wand";
		if (id.equals("frost_bow"))
			return "ranger_bow";
		if (id.equals("orc_forged_shield"))
			return "ancient_orc_shield";
		if (id.equals("troll_cleaver"))
			return "iron_sword";
		if (id.equals("traveler_sword"))
			return "rusty_sword";
		if (id.equals("traveler_bow"))
			return "hunter_bow";
		if (id.equals("traveler_wand"))
			return "apprentice_wand";
		// Only reached when no alias matched; the lookup is a linear scan over the known ids.
		for (String known : IDS)
			if (known.equals(id))
				return id;
		return null;
	}

	private static String fromText(String text) {
		// Checks run top to bottom and the first hit wins, so specific names must stay above
		// generic words. For example, "troll_amber_shield" has to come before the plain "shield"
		// test, and "rusty iron sword" resolves to iron_sword because that test comes earlier.
		if (text.contains("orc_life_amulet") || text.contains("amulet życia"))
			return "orc_life_amulet";
		if (text.contains("troll_amber_shield") || text.contains("bursztynowa tarcza"))
			return "troll_amber_shield";
		if (text.contains("ancient_orc_shield") || text.contains("pradawnego orka"))
			return "ancient_orc_shield";
		if (text.contains("iron_sword") || text.contains("iron sword") || text.contains("żelazny miecz")
				|| text.contains("zelazny miecz"))
			return "iron_sword";
		if (text.contains("rusty") || text.contains("miecz podróżnika") || text.contains("miecz podroznika"))
			return "rusty_sword";
		// Any text with "łuk" maps to hunter_bow, whatever else it mentions.
		if ((text.contains("hunter") && text.contains("bow")) || text.contains("łuk") || text.contains("luk podróż")
				|| text.contains("luk podroz"))
			return "hunter_bow";
		if (text.contains("wand") || text.contains("różdż") || text.contains("rozdz"))
			return "apprentice_wand";
		if (text.contains("dagger") || text.contains("sztylet"))
			return "bone_dagger";
		// This catches every remaining shield, and it also runs before the armour and boot tests.
		// Text mentioning both "tarcza" and "skórzana" therefore gives wooden_shield.
		if (text.contains("shield") || text.contains("tarcza"))
			return "wooden_shield";
		if (text.contains("iron_armor") || text.contains("iron armor") || text.contains("żelazna zbroja")
				|| text.contains("zelazna zbroja"))
			return "iron_armor";
		if (text.contains("leather_armor") || text.contains("leather armor") || text.contains("skórzana")
				|| text.contains("skorzana"))
			return "leather_armor";
		if (text.contains("iron_boots") || text.contains("iron boots") || text.contains("żelazne buty")
				|| text.contains("zelazne buty"))
			return "iron_boots";
		if (text.contains("leather_boots") || text.contains("leather boots") || text.contains("skórzane buty")
				|| text.contains("skorzane buty"))
			return "leather_boots";
		if ((text.contains("wolf") && text.contains("pelt")) || text.contains("wilcz"))
			return "wolf_pelt";
		if ((text.contains("rat") && text.contains("fang")) || text.contains("kieł szczura")
				|| text.contains("kiel szczura"))
			return "rat_fang";
		// The English "orc" and the Polish "ork" stems are each paired with "fragment".
		if ((text.contains("orc") && text.contains("fragment")) || (text.contains("fragment") && text.contains("ork")))
			return "orc_iron_fragment";
		if ((text.contains("dragon") && text.contains("scale")) || text.contains("smocz"))
			return "dragon_scale";
		if (text.contains("apple") || text.contains("jabł") || text.contains("jabl"))
			return "apple";
		// The last fallback: any potion or healing text gets the healing potion icon.
		if (text.contains("healing") || text.contains("potion") || text.contains("mikstur"))
			return "healing_potion";
		return null;
	}
}
