INSERT INTO clusters_users (name, kana, type, lang, preset, pref_code) VALUES ('東京タワー', 'トウキョウタワー', 1, 'jp', 1, 13);
INSERT INTO clusters_users (name, kana, type, lang, preset, pref_code) VALUES ('大阪城', 'オオサカジョウ', 1, 'jp', 1, 27);
INSERT INTO clusters_users (name, kana, type, lang, preset, pref_code) VALUES ('清水寺', 'キヨミズデラ', 1, 'jp', 1, 26);
