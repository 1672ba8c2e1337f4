package com.calnotor.ocp.common.component;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.omd.storage.BeanColumns;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Component of a master bean with detail lists: the rows of each list are linked to the master by
 * their MASTER_SLAVE_KEY column and saved with it. On an add every row is added; on an update only
 * the lists sent are written, each row by its flag: D deleted, I (or an empty key) added, the others
 * updated in the columns they were sent with. Deleting the master deletes its rows.
 */
public class MasterSlaveComponent<T extends AbstractEntityBean> extends BasicComponentService<T> {

	@Override
	protected void saveDetails(AbstractEntityBean master, AbstractEntityBean original, Set<String> keys)
			throws Exception {
		for (Field fld : detailFields(master.getClass())) {
			List<?> dets = (List<?>) fld.get(master);
			// A null list is left as stored. On an update (keys given), a list not named in keys
			// is skipped, so lists that were not sent keep their stored rows.
			if (dets == null || (keys != null && !keys.contains(fld.getName()))) {
				continue;
			}
			Class<?> detClass = detailClass(fld);
			String link = (String) beanConstant(detClass, "MASTER_SLAVE_KEY");
			String detId = (String) beanConstant(detClass, "ID_KEY");
			String[] uniques = (String[]) beanConstant(detClass, "UNIQUE_KEYS");
			Field linkfld = AbstractEntityBean.fetchDeclaredField(master.getClass(), link);
			// The incoming master may carry an empty link. The stored original's value is used
			// then, so the rows stay attached to the same master.
			Object linkval = isEmptyKey(linkfld.get(master)) && original != null ? linkfld.get(original)
					: linkfld.get(master);
			for (Object obj : dets) {
				AbstractEntityBean det = (AbstractEntityBean) obj;
				det.setEnt_id(master.getEnt_id());
				String flag = det.rowFlag();
				if ("D".equalsIgnoreCase(flag)) {
					// Rows are deleted only on an update. On an add, a D row is simply not saved.
					if (keys != null) {
						doDelete(det, detId, uniques);
					}
					continue;
				}
				det.fetchDeclaredField(link).set(det, linkval);
				// keys is null when the master itself is being added, so every row is inserted
				// whatever its flag.
				if (keys == null || "I".equalsIgnoreCase(flag) || isEmptyKey(det.fetchDeclaredField(detId).get(det))) {
					det.initInsertMember(null);
					doAdd(det, detId, uniques);
				} else {
					det.initUpdateMember(null);
					Set<String> detkeys = new HashSet<String>();
					if (det.rowKeys() != null) {
						detkeys.addAll(det.rowKeys());
					} else {
						for (Field col : BeanColumns.columns(det.getClass())) {
							detkeys.add(col.getName());
						}
					}
					// ph_timestamp is always written with the sent columns. Without rowKeys, every
					// persisted column is written.
					detkeys.add("ph_timestamp");
					doUpdate(det, detkeys, detId, uniques);
				}
			}
		}
	}

	@Override
	protected void deleteDetails(AbstractEntityBean original) throws Exception {
		FStorageOperations storage = getStorageOperations();
		try {
			for (Field fld : detailFields(original.getClass())) {
				Class<?> detClass = detailClass(fld);
				String link = (String) beanConstant(detClass, "MASTER_SLAVE_KEY");
				Object linkval = AbstractEntityBean.fetchDeclaredField(original.getClass(), link).get(original);
				// Rows are matched by link value and ent_id, so rows of another tenant with the
				// same link value are kept.
				storage.delete(new Query(Criteria.where(link).is(linkval).and("ent_id").is(original.getEnt_id())), detClass);
			}
		} finally {
			storage.destroy();
		}
	}
}
