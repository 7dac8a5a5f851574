/*
 * Source of face-group people: lists people and members for a provider, pages one person's face
 * records, resolves a name to an id and stores a selection.
 */
package jp.co.milarix.jsbv.client;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.List;

public interface FaceGroupDataSource {
	@Nullable
	Pair<Long, List<FaceRecord>> findPeopleGroup(Context context, long peopleId, boolean hide, long position);
	
	List<FaceGroupPeople> listPeople(Context context, long providerId, boolean hide);

	long lookupIdByName(long providerId, String name);

	boolean saveSelection(long providerId, boolean selected, long localId, Long originalGroupId, boolean suggestion);

	List<Person> listMembers(Context context, long providerId);
}
