package com.calnotor.ocp.common.component;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sequences kept in table globrule (ent_id, ruleid, key1, key2, curval): the row is incremented
 * and read back in one transaction, and created with 1 on first use (a first call that finds the row
 * created meanwhile by another counts on from it).
 */
public class GlobRuleSrvimpl implements GlobRuleSrv {

	static final String TABLE = "globrule";

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public long getnext(long ent_id, String ruleid, String key1, String key2) {
		FStorageOperations storage = SpringBeanFactory.getBean(BasicComponent.STORAGE, FStorageOperations.class);
		try {
			Query query = new Query(Criteria.where("ent_id").is(ent_id).and("ruleid").is(ruleid).and("key1")
					.is(key1).and("key2").is(key2));
			// a plain read first: an update of a missing row would lock its gap, and two first calls
			// holding that gap would deadlock on their inserts
			if (storage.selectOne(query, TABLE) == null) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("ent_id", ent_id);
				row.put("ruleid", ruleid);
				row.put("key1", key1);
				row.put("key2", key2);
				row.put("curval", 1L);
				try {
					storage.insert(row, TABLE);
					return 1;
				} catch (DuplicateKeyException e) {
					// another first call created the row meanwhile: count on from its value
				}
			}
			storage.update(query, new Update().inc("curval", 1), TABLE);
			return ((Number) storage.selectOne(query, TABLE).get("curval")).longValue();
		} finally {
			storage.destroy();
		}
	}
}
