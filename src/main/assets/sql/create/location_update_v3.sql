UPDATE clusters_users SET kana='ガッコウ', pref_code=0 WHERE preset=1 AND type=1 AND name='学校';
UPDATE clusters_users SET kana='コウエン', pref_code=0 WHERE preset=1 AND type=1 AND name='公園';
UPDATE clusters_users SET pref_code=0 WHERE preset=1 AND pref_code IS NULL;
