/*
 * Passes the equipment arguments to the humanoid builder with its final flag set to true.
 */
package pl.elnevex.migration.gdx;

final class FemaleGeometry extends HumanoidGeometry {
    FemaleGeometry(String armor, String boots, String weapon, String off, boolean stowed) {
        super(armor, boots, weapon, off, stowed, true);
    }

}
