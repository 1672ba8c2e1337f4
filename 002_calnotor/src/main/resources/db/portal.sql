-- Program B ompwork, database portal (PortalStorageOperation): users, posts and their links.
CREATE TABLE IF NOT EXISTS useraccount (
	userid BIGINT,
	usercode VARCHAR(255),
	username VARCHAR(255),
	passwd VARCHAR(255),
	pwdmodifydate DATETIME,
	ent_id BIGINT,
	PRIMARY KEY (userid)
);
