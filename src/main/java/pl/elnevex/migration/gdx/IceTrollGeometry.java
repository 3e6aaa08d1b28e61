/*
 * Reuses the troll mesh builder, passing true to its constructor.
 */
package pl.elnevex.migration.gdx;

final class IceTrollGeometry extends TrollGeometry { IceTrollGeometry() { super(true); } }
