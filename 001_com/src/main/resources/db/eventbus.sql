-- Program A's own tables: the WDK store mapping, the channel activity numbers of the published bills
-- and the task flow's task store.
CREATE TABLE IF NOT EXISTS wdk_mkt_list (ent_id BIGINT NOT NULL, mktid VARCHAR(60) NOT NULL, wdk_code VARCHAR(60) NOT NULL,
	PRIMARY KEY (ent_id, mktid));
CREATE TABLE IF NOT EXISTS publish_billno (ent_id BIGINT, billno VARCHAR(200), src_billno VARCHAR(200),
	publish_billno VARCHAR(200), ch_id VARCHAR(60), ph_timestamp DATETIME, KEY (src_billno));
CREATE TABLE IF NOT EXISTS taskflow_task (ph_key BIGINT NOT NULL PRIMARY KEY, ent_id BIGINT, billno VARCHAR(200),
	src_billno VARCHAR(100), parent_billno VARCHAR(200), others_billno VARCHAR(100), task_group VARCHAR(60),
	task_type VARCHAR(100), ismaintask CHAR(1), step INT, tot_step INT, ph_timestamp DATETIME, data LONGTEXT,
	status CHAR(1), errmsg VARCHAR(2000), result LONGTEXT, KEY (src_billno));
