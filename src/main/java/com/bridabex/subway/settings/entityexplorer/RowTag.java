/*
 * Carries what a relationship row opens: one entity, or a list when isList is true.
 */
package com.bridabex.subway.settings.entityexplorer;

import com.bridabex.subway.entities.SubwayEntity;

import java.util.ArrayList;

final class RowTag {
	boolean isList = false;
	SubwayEntity entity = null;
	ArrayList<SubwayEntity> entities = new ArrayList<SubwayEntity>();
}
