-- Program A's log of the WDK calls it made (TxdTestBean). The model-event tables A reads (m$events ...)
-- come from 011_ompevent's ompevent.sql and the promotion-bill tables (popeventhead ...) from 002_calnotor's ompwork.sql.
CREATE TABLE IF NOT EXISTS txd_test (
	ph_key BIGINT, request_content LONGTEXT, result_content LONGTEXT, evt_id BIGINT, ph_timestamp DATETIME,
	good_code VARCHAR(200), activity_id VARCHAR(200), ent_id BIGINT
);
