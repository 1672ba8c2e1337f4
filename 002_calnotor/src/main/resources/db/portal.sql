-- Program B ompwork, database portal (PortalStorageOperation; the ompwork storage names its tables
-- portal.<table>): users, posts and their links. The user screens key the tenant as entid.
CREATE TABLE IF NOT EXISTS useraccount (
	userid BIGINT,
	usercode VARCHAR(255),
	username VARCHAR(255),
	passwd VARCHAR(255),
	pwdmodifydate DATETIME,
	ent_id BIGINT,
	entid BIGINT,
	deptid VARCHAR(255),
	usertypeid VARCHAR(255),
	sexid VARCHAR(255),
	email VARCHAR(255),
	idtypeid VARCHAR(255),
	idno VARCHAR(255),
	cell VARCHAR(255),
	pwdexpdays DECIMAL(20,4),
	expdate DATETIME,
	status VARCHAR(255),
	createtime DATETIME,
	modifytime DATETIME,
	PRIMARY KEY (userid)
);
ALTER TABLE useraccount ADD COLUMN IF NOT EXISTS entid BIGINT, ADD COLUMN IF NOT EXISTS deptid VARCHAR(255), ADD COLUMN IF NOT EXISTS usertypeid VARCHAR(255), ADD COLUMN IF NOT EXISTS sexid VARCHAR(255), ADD COLUMN IF NOT EXISTS email VARCHAR(255), ADD COLUMN IF NOT EXISTS idtypeid VARCHAR(255), ADD COLUMN IF NOT EXISTS idno VARCHAR(255), ADD COLUMN IF NOT EXISTS cell VARCHAR(255), ADD COLUMN IF NOT EXISTS pwdexpdays DECIMAL(20,4), ADD COLUMN IF NOT EXISTS expdate DATETIME, ADD COLUMN IF NOT EXISTS status VARCHAR(255), ADD COLUMN IF NOT EXISTS createtime DATETIME, ADD COLUMN IF NOT EXISTS modifytime DATETIME;
CREATE TABLE IF NOT EXISTS userpost (
	seqno BIGINT,
	entid BIGINT,
	userid BIGINT,
	postid BIGINT,
	roleid VARCHAR(255),
	deptid VARCHAR(255),
	startdate DATETIME,
	enddate DATETIME,
	createtime DATETIME,
	modifytime DATETIME,
	PRIMARY KEY (seqno),
	KEY (userid)
);
CREATE TABLE IF NOT EXISTS posts (
	postid BIGINT,
	postcode VARCHAR(255),
	entid BIGINT,
	postname VARCHAR(255),
	postscode VARCHAR(255),
	postdesc VARCHAR(255),
	orgid VARCHAR(255),
	deptid VARCHAR(255),
	roleid VARCHAR(255),
	approvalamt VARCHAR(255),
	amtuom VARCHAR(255),
	status VARCHAR(255),
	note VARCHAR(255),
	sortno VARCHAR(255),
	langtype VARCHAR(255),
	murange VARCHAR(255),
	mfrange VARCHAR(255),
	catrange VARCHAR(255),
	createtime DATETIME,
	modifytime DATETIME,
	PRIMARY KEY (postid)
);
-- resources of a post (removed with the post)
CREATE TABLE IF NOT EXISTS postsres (
	postid BIGINT,
	KEY (postid)
);
-- the management units a post may see
CREATE TABLE IF NOT EXISTS orgsearchrangebymuid (
	postid BIGINT,
	muid VARCHAR(255),
	mucode VARCHAR(255),
	mfrange VARCHAR(255),
	ischeck VARCHAR(1),
	KEY (postid)
);
