package gim.util;

/**
 * An {@link EntityProperty} that also carries the item's type (a GraphicsItem.Type value, as
 * Toolkit.getType gives it).
 */
public class EntityPropertyExtended extends EntityProperty {

	public final int type;

	public EntityPropertyExtended(int color, int screenColor, String symbolName, String layerName, int type) {
		super(color, screenColor, symbolName, layerName);
		this.type = type;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && type == ((EntityPropertyExtended) obj).type;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + type;
	}
}
