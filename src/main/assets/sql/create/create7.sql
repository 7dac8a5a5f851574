CREATE TABLE IF NOT EXISTS subdivision_location (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,server_id INTEGER NOT NULL,admin1 TEXT,user_location_id INTEGER,v_sync_version INTEGER,UNIQUE(server_id));--
CREATE TABLE IF NOT EXISTS subdivision_tag (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,server_id INTEGER NOT NULL,tag_result TEXT,user_tag_id INTEGER,v_sync_version INTEGER,UNIQUE(server_id));--
CREATE INDEX if not exists index_subdivision_location_user_location_id ON subdivision_location (user_location_id);--
CREATE INDEX if not exists index_subdivision_tag_user_tag_id ON subdivision_tag (user_tag_id);
