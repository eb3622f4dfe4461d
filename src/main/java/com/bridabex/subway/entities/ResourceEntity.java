/*
 * Holds a code, key and value string tied to a store item collection; getDAO returns null for this
 * type.
 */
package com.bridabex.subway.entities;

public class ResourceEntity extends SubwayEntity {
	public int Z_PK;
	public String code;
	public String key;
	public com.bridabex.subway.entities.StoreItemCollectionEntity sic;
	public String value;

	@Override
	public Class<?> getDAO() {
		return null;
	}

}
