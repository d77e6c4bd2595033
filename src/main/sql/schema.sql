-- Local database asset com.selriro.churchapp.sqlite (AiDb copies it once to
-- <filesDir>/databases/). The code holds no DDL, so this is the whole schema.
--  * The id columns filled by "INSERT (id) VALUES (NULL)" and read back through
--    last_insert_rowid()/ROWID are INTEGER PRIMARY KEY of plain rowid tables.
--  * section_content.parent_id defaults to 0: new rows are inserted blank and
--    every lookup of top-level content asks for parent_id = 0.
--  * meta_value / lookup_value are TEXT: they are compared with bare integers.

CREATE TABLE config_lookup (
    lookup_key    TEXT,
    lookup_value  TEXT
);

CREATE TABLE ondevice_sections (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    sf_tag         TEXT,
    display_label  TEXT,
    ui_location    INTEGER,
    position_index INTEGER,
    last_update    INTEGER,
    external_id    INTEGER,
    titles_enabled INTEGER,
    layout         INTEGER,
    parent_id      INTEGER
);

CREATE TABLE ondevice_section_meta (
    ondevice_section_data_id INTEGER,
    meta_key                 TEXT,
    meta_value               TEXT
);

CREATE TABLE section_content (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    ondevice_section_id INTEGER,
    parent_id           INTEGER DEFAULT 0,
    position_index      INTEGER,
    content             TEXT,
    last_update         INTEGER
);

CREATE TABLE section_content_meta (
    section_content_id INTEGER,
    meta_key           TEXT,
    meta_value         TEXT
);

CREATE TABLE sync_objects (
    sync_object_id INTEGER NOT NULL DEFAULT 0,
    hash_value     TEXT,
    object_type    TEXT
);

CREATE TABLE playlist_to_section (
    playlist_section_content_id INTEGER,
    ondevice_section_id         INTEGER
);

CREATE TABLE post_to_section (
    post_section_content_id INTEGER,
    ondevice_section_id     INTEGER
);

CREATE TABLE sermon_to_playlist (
    sermon_section_content_id   INTEGER,
    playlist_section_content_id INTEGER
);

CREATE TABLE bible_versions (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    abbreviation  TEXT,
    full_name     TEXT,
    copyright     TEXT,
    sync_version  INTEGER,
    language      TEXT,
    api_provider  TEXT,
    api_key       TEXT,
    path          TEXT,
    is_downloaded INTEGER,
    access_time   INTEGER
);

CREATE TABLE bible_books (
    id           INTEGER PRIMARY KEY,
    abbreviation TEXT,
    full_name    TEXT
);

CREATE TABLE bible_version_to_book (
    version_id   INTEGER,
    book_id      INTEGER,
    last_chapter INTEGER,
    book_order   INTEGER
);

CREATE TABLE bible_access_history (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    path        TEXT,
    access_time INTEGER
);

CREATE TABLE schema_versions (
    version_number INTEGER,
    update_time    INTEGER
);

-- config_lookup keys the code reads or UPDATEs but never INSERTs. The first
-- sync replaces the table with the prebaked copy.
-- last_sync below 1 makes the first start run the initial sync.
INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('last_sync', '0');
INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('apptitle', 'Church');
INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('theme', 'inspire');
-- six hex digits, no '#'
INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('navcolor', '336699');
INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('bibletheme', '0');
INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('biblefont', '0');
INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('bibleposition', '');

-- SFApplication.getDb runs AiDb.CheckDatabaseForV2, which wipes config_lookup
-- when playlist_to_section, post_to_section and bible_versions are all empty.
-- This row points at no section; the prebaked copy of the first sync drops it.
INSERT INTO post_to_section (post_section_content_id, ondevice_section_id) VALUES (0, 0);
