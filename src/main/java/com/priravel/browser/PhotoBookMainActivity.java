/*
 * Hosts the whole photo book flow in one activity: choosing an album type, setting conditions,
 * loading photos, selecting photos, editing the album, saving it and ordering it. Every screen is
 * a fragment placed in one container through showFragment, popFragment and clearFragments, and the
 * fragmentTags stack mirrors the fragment back stack so that back handling and callbacks can find
 * the current screen by tag. Fragments report back through the listener interfaces this class
 * implements. Photo queries and album saves run in AsyncTask subclasses that show a progress
 * dialog and call back on the UI thread. The database handle, the album type, the event title and
 * the preset period are shared state that several callbacks read later.
 */
package com.priravel.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.priravel.browser.data.HomeStore;
import com.priravel.browser.fragment.BaseActionFragment;
import com.priravel.browser.fragment.ConfirmDialogFragment;
import com.priravel.browser.fragment.PhotoBookChangeFrontFragment;
import com.priravel.browser.fragment.PhotoBookConditionFragment;
import com.priravel.browser.fragment.PhotoBookDetailFragment;
import com.priravel.browser.fragment.PhotoBookDisplayFragment;
import com.priravel.browser.fragment.PhotoBookKindSelectionFragment;
import com.priravel.browser.fragment.PhotoBookListFragment;
import com.priravel.browser.fragment.PhotoBookOrderConfirmDialog;
import com.priravel.browser.fragment.PhotoBookOrderFragment;
import com.priravel.browser.fragment.PhotoBookPeriodSettingFragment;
import com.priravel.browser.fragment.PhotoBookPersonSelectionFragment;
import com.priravel.browser.fragment.PhotoBookPhotoSelectionFragment;
import com.priravel.browser.fragment.PhotoBookTagSettingFragment;
import com.priravel.browser.fragment.PhotoBookTravelPeriodSettingFragment;
import com.priravel.browser.fragment.PhotoBookTravelSelectionFragment;
import com.priravel.browser.fragment.PhotoBookTutorialFragment;
import com.priravel.browser.fragment.PhotoDetailDialogFragment;
import com.priravel.browser.fragment.PhotoShortageAlertDialog;
import com.priravel.browser.fragment.ProgressDialogFragment;
import com.priravel.browser.fragment.PromptDialogFragment;
import com.priravel.browser.photobook.PhotoBookOption;
import com.priravel.browser.photobook.PhotoBookOption.People;
import com.priravel.browser.photobook.PhotoBookOption.Tag;
import com.priravel.browser.photobook.PhotoListModel;
import com.priravel.browser.photobook.PhotoListModel.Photo;
import com.priravel.browser.photobook.Travel;
import com.priravel.browser.util.PhotoBookSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumFaceDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumFileDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumTagDto;
import jp.co.milarix.jsbv.cloud.DeviceInfoProvider;
import jp.co.milarix.jsbv.dao.PhotoAlbumDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumFaceDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumFileDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumTagDao;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.PhotoAlbumWriter;
import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;
import jp.co.milarix.util.DateUtils2;

/**
 * フォトブック作成のホスト アクティビティ。
 */
public class PhotoBookMainActivity extends BaseActivity
        implements ConfirmDialogFragment.Listener, PhotoBookDetailFragment.OnPhotoBookDetailListener,
        PhotoBookDisplayFragment.OnPhotoBookDisplayListener, PhotoBookListFragment.OnPhotoBookListListener,
        PhotoBookOrderConfirmDialog.OnPhotoBookOrderConfirmListener, PhotoBookOrderFragment.PhotoBookOrderListener,
        PhotoBookPeriodSettingFragment.PhotoBookPeriodSettingListener,
        PhotoBookPersonSelectionFragment.PhotoBookPersonSelectionListener,
        PhotoBookPhotoSelectionFragment.PhotoBookPhotoSelectionListener,
        PhotoShortageAlertDialog.PhotoShortageAlertListener, PhotoBookTagSettingFragment.OnPhotoBookTagSettingListener,
        PhotoBookTravelPeriodSettingFragment.OnPhotoBookTravelPeriodSettingListener,
        PhotoBookTravelSelectionFragment.OnPhotoBookTravelSelectionListener,
        PhotoBookTutorialFragment.OnPhotoBookTutorialListener, PromptDialogFragment.MyHomeSettingPromptListener,
        PhotoBookKindSelectionFragment.OnPhotoBookAlbumTypeSelectionListener, BaseActionFragment.OnActionListener,
        PhotoBookChangeFrontFragment.OnPhotoBookChangeFrontListener,
        PhotoBookConditionFragment.OnPhotoBookConditionSettingListener {

    /** アクティビティのフラグメントマネージャでバックスタックに追加されたフラグメントのタグ。 */
    private Stack<String> fragmentTags = new Stack<>();

    /** 本体DB */
    SQLiteDatabase database;

    /**
     * The photo query started most recently, held while it runs; onPhotosLoaded sets it back to
     * null once that task delivers its result.
     */
    private @Nullable PhotoListLoadTask pendingTask;

    /**
     * Toolbar label that shows selection counts while a photo or person selection screen is alive;
     * those screens' onViewDestroyed callbacks clear it to an empty string.
     */
    private TextView countView;

    /**
     * Preset search period for the person-selection path; only the event-detection child case sets
     * it, and onSelectionConfirmed computes a period from the photos when it is null.
     */
    PhotoBookPeriod period;

    /**
     * Title taken from a detected event or a chosen travel; when non-null, buildAlbumTitle returns
     * it in place of a generated title.
     */
    private String eventTitle;

    /** アルバム種別。 */
    private int albumType;

    /**
     * Opens the writable database before any fragment is created, because every branch below reads
     * people, tags or albums from it. A launch whose action is "ACTION_EVENT_DETECTION" goes
     * straight into the flow for the album type in the intent; any other launch shows the album
     * list or the tutorial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_book_main);
        // The database handle is kept for the activity's lifetime and is passed to every DAO call
        // and background task in this class.
        database = JsbvSchemaHelper.getInstance(this).getWritableDatabase();

        // アクションバー設定
        Toolbar m_toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar
        // returns it, so this call comes before the up-button setup.
        setSupportActionBar(m_toolbar);
        // 戻るボタンの設定
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        countView = (TextView) findViewById(R.id.txt_count);

        // イベント発見からの起動。
        if ("ACTION_EVENT_DETECTION".equals(getIntent().getAction())) {

            // A missing extra leaves Integer.MIN_VALUE here, which matches no case of the switch
            // below and ends in the IllegalStateException.
            albumType = getIntent().getIntExtra("EXTRA_PHOTO_BOOK_ALBUM_TYPE", Integer.MIN_VALUE);
            eventTitle = getIntent().getStringExtra("EXTRA_EVENT_TITLE");

            // 数値の年月日から期間を生成。
            int startDateAsInt = getIntent().getIntExtra("EXTRA_START_DATE", Integer.MIN_VALUE);
            int endDateAsInt = getIntent().getIntExtra("EXTRA_END_DATE", Integer.MIN_VALUE);
            // Each int date is turned into a string and handed to DateUtils2.parseDateTime, the
            // same conversion loadTravels applies to rows of the notification table.
            PhotoBookPeriod newPeriod = new PhotoBookPeriod(DateUtils2.parseDateTime(Integer.toString(startDateAsInt)),
                    DateUtils2.parseDateTime(Integer.toString(endDateAsInt)));

            getIntent().getStringExtra("EXTRA_PARAM_JSON_VALUE");

            // Type 1 goes to person selection with the event period kept in the field, type 2
            // queries all people within the event period, and type 3 queries all tags within the
            // event period; any other value throws.
            switch (albumType) {
                // The period is saved in the field instead of being passed on, because the person
                // screen does not carry it; onSelectionConfirmed reads the field once the user
                // confirms people.
                case 1:

                    period = newPeriod;

                    // DBから人物情報を読み込む。
                    final ArrayList<People> peopleOfChild = PhotoBookOption.getAllPeople(database,
                            getApplicationContext());

                    // 人物選択フラグメントを生成して表示。
                    PhotoBookPersonSelectionFragment personFragment = PhotoBookPersonSelectionFragment.newInstance(false,
                            albumType, peopleOfChild, 0);
                    showFragment(personFragment, "PhotoBookPersonSelectionFragment");

                    break;

                // Travel albums skip person selection: all people are loaded and used unchanged as
                // the search condition, and the selection screen receives the event period as
                // given.
                case 2:

                    // DBから人物情報を読み込む。
                    final ArrayList<People> peopleOfTravel = PhotoBookOption.getAllPeople(database,
                            getApplicationContext());

                    // 写真一覧を取得するバックグラウンドタスクを生成し実行。
                    pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(newPeriod, peopleOfTravel, null, 0) {

                        @Override
                        void onPhotosReady(ArrayList<Photo> photos) {
                            PhotoBookPhotoSelectionFragment photoFragment = PhotoBookPhotoSelectionFragment
                                    .newInstance(false, newPeriod, peopleOfTravel, null, 0, photos);
                            showFragment(photoFragment, "PhotoBookPhotoSelectionFragment");
                        }
                    }.execute();

                    break;

                // Every tag is selected before the query, so the photo list covers all tags. The
                // selection screen then gets a period computed from the returned photos, not the
                // event period.
                case 3:

                    // タグ一覧を取得し、すべて選択する。
                    final ArrayList<Tag> tags = PhotoBookOption.getAllTags(database);
                    PhotoBookOption.selectTags(tags, true);

                    // 写真一覧を取得するバックグラウンドタスクを生成し実行。
                    pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(newPeriod, null, tags, 0) {

                        @Override
                        void onPhotosReady(ArrayList<Photo> photos) {
                            PhotoBookPhotoSelectionFragment photoFragment = PhotoBookPhotoSelectionFragment
                                    .newInstance(false, calculatePeriod(photos), null, tags, 0, photos);
                            showFragment(photoFragment, "PhotoBookPhotoSelectionFragment");
                        }
                    }.execute();
                    break;

                // The exception message carries the bad type value; this branch is taken for a
                // missing extra as well.
                default:
                    throw new IllegalStateException("albumType=" + albumType);
            }

        } else {
            // 本体のDBに、削除されていないアルバムがあるか調べる。
            long count = PhotoAlbumDao.countActive(database, 0);
            // countActive is called with 0, the same argument used wherever this class counts
            // albums; any positive count opens the list, and zero opens the tutorial.
            if (0 < count) {
                showFragment(PhotoBookListFragment.newInstance(), "PhotoBookListFragment");
            } else {
                showFragment(PhotoBookTutorialFragment.newInstance(), "PhotoBookTutorialFragment");
            }
        }
    }

    /**
     * The toolbar's up arrow is routed through onBackPressed, so it follows the same detail and
     * order rules as the hardware back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The detail and order screens handle back themselves; every other screen pops one back stack
     * entry together with its tag. The top of fragmentTags is read first, so the stack must hold
     * at least one tag, which holds after onCreate has shown its first fragment.
     */
    @Override
    public void onBackPressed() {

        // The tag on top of fragmentTags names the visible screen because showFragment,
        // popFragment and clearFragments update the stack and the back stack together.
        final String topTag = fragmentTags.peek();
        if ("PhotoBookDetailFragment".equals(topTag)) {
            final PhotoBookDetailFragment detailFragment = (PhotoBookDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(topTag);

            // A null server id means the album has never been saved, so the unordered dialog is
            // shown without comparing it to the database; hasUnsavedChanges must not be reached
            // with a null id.
            if (detailFragment.getPrevServerId() == null) {
                // 未保存ケースはそのまま確認ダイアログへ。
                detailFragment.showUnorderedDialog();
            } else if (hasUnsavedChanges(detailFragment)) {
                // The print flag is reset to 0 on the fragment before the dialog appears, so a
                // changed album is no longer flagged as printed.
                detailFragment.setPrintFlag(0);
                // 保存済みケースでも、変更があれば確認ダイアログへ。
                detailFragment.showUnorderedDialog();
            } else {
                // 変更がなければアルバム一覧画面へ。
                clearFragments();
                PhotoBookListFragment listFragment = PhotoBookListFragment.newInstance();
                showFragment(listFragment, "PhotoBookListFragment");
            }
        } else if ("PhotoBookOrderFragment".equals(topTag)) {
            final PhotoBookOrderFragment orderFragment = (PhotoBookOrderFragment) getSupportFragmentManager()
                    .findFragmentByTag(topTag);
            orderFragment.handleBack();
        } else {
            // super pops the fragment back stack, and the matching tag is popped right after so
            // both stacks stay the same depth.
            super.onBackPressed();
            fragmentTags.pop();
            // The first screen is also added to the back stack, so popping it leaves the container
            // empty; at zero entries the activity finishes instead of showing a blank screen.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            }
        }
    }

    /**
     * 本体DBに未保存の変更があるかを調べる。
     */
    private boolean hasUnsavedChanges(PhotoBookDetailFragment fragment) {

        // getPrevServerId returns a boxed value that is unboxed here, so callers must check that
        // it is not null first, as onBackPressed and onOrderRequested do.
        final long albumServerId = fragment.getPrevServerId();

        final PhotoBookPeriod fragmentPeriod = fragment.getPeriod();
        final ArrayList<People> fragmentPeopleList = fragment.getPeopleList();
        final ArrayList<Tag> fragmentTagList = fragment.getTagList();
        final int fragmentBabyFlag = fragment.getBabyFlag();
        final ArrayList<Photo> fragmentPhotoList = fragment.getSelectedPhotos();
        final Photo fragmentfrontPhoto = fragment.getFrontPhoto();
        final String fragmentTitle = fragment.getTitle();

        // Photos are turned into file DTOs in the same form the save paths send, so the comparison
        // uses the same field choice per storage type.
        final List<PhotoAlbumFileDto> selectedFileDtos = toFileDtos(fragmentPhotoList);

        // The checks are joined with ||, so comparing stops at the first change found: basic
        // fields first, then the file list. Because && binds tighter than ||, each null check
        // guards only its own face or tag comparison, and a list that is null is never compared.
        final boolean unsaved = true
                == PhotoAlbumWriter.hasBasicInfoChanged(database, albumServerId, fragmentBabyFlag, fragmentTitle,
                        fragmentfrontPhoto.serverId, fragmentPeriod.getStartMillis(), fragmentPeriod.getEndMillis())
                || PhotoAlbumWriter.hasFileListChanged(database, albumServerId, selectedFileDtos)

                // 人物リストがある場合のみ比較する。
                || null != fragmentPeopleList && PhotoAlbumWriter.hasFaceListChanged(database, albumServerId,
                        toFaceDtos(fragmentPeopleList))

                // タグリストがある場合のみ比較する。
                || null != fragmentTagList && PhotoAlbumWriter.hasTagListChanged(database, albumServerId,
                        toTagDtos(fragmentTagList));

        return unsaved;
    }

    /**
     * Fragments report their screen title through this callback, and it is shown in the action bar
     * when one is present.
     */
    @Override
    public void onAction(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Rebuilds an editing session for a saved album: the album row and its file, face and tag
     * lists are read by server id, the people and tags are reloaded with the stored choices
     * restored, the photos are queried in the background, and a detail screen is opened on them.
     * The album type is stored first because later saves and title building read the field.
     */
    @Override
    public void onAlbumOpened(long albumId, int albumType) {

        this.albumType = albumType;

        // The DTO from findByServerId is used without a null check, so albumId must belong to an
        // album stored in the database.
        final PhotoAlbumDto dto = PhotoAlbumDao.findByServerId(database, albumId);
        dto.fileIdList = PhotoAlbumFileDao.findByAlbumId(database, albumId);
        dto.faceIdList = PhotoAlbumFaceDao.findByAlbumId(database, albumId);
        dto.tagList = PhotoAlbumTagDao.findByAlbumId(database, albumId);
        // The stored start and end values rebuild the period, which is both the search condition
        // and the period given to the detail screen.
        final PhotoBookPeriod period = new PhotoBookPeriod(dto.startDatetime, dto.endDatetime);

        final int babyFlag = dto.babyFlag;
        final String title = dto.titleName;
        final int printFlag = dto.printFlag;

        // アルバム種別に応じて、人物リストか、タグリスト、または両方を取得し、選択状態を復元する。
        ArrayList<People> peopleList;
        ArrayList<Tag> tagList = null;
        // Types 1 and 2 restore people only, type 3 restores tags only, and type 4 restores both,
        // using getAllTagsWithUsers for the tag list.
        switch (albumType) {
            case 1:
                peopleList = PhotoBookOption.getAllPeople(database, getApplicationContext());
                PhotoBookSelectionHelper.selectPeopleFromDto(dto.dataType, dto.faceIdList, peopleList);

                break;

            case 2:
                peopleList = PhotoBookOption.getAllPeople(database, getApplicationContext());
                PhotoBookSelectionHelper.selectPeopleFromDto(dto.dataType, dto.faceIdList, peopleList);

                break;

            case 3:
                tagList = PhotoBookOption.getAllTags(database);
                PhotoBookSelectionHelper.selectTagsFromDto(dto.tagList, tagList);
                peopleList = null;
                break;

            // Custom albums search by people and by tags together, and the tag list here comes
            // from getAllTagsWithUsers, unlike the pet case.
            case 4:
                peopleList = PhotoBookOption.getAllPeople(database, getApplicationContext());
                PhotoBookSelectionHelper.selectPeopleFromDto(dto.dataType, dto.faceIdList, peopleList);
                tagList = PhotoBookOption.getAllTagsWithUsers(database);
                PhotoBookSelectionHelper.selectTagsFromDto(dto.tagList, tagList);
                break;

            // An unknown album type returns without starting a query, so nothing new is shown on
            // screen.
            default:
                return;
        }
        // The switch variables are copied into finals so the anonymous task below can capture
        // them.
        final ArrayList<People> searchPeopleList = peopleList;
        final ArrayList<Tag> searchTagList = tagList;

        // 写真一覧を検索するバックグラウンドタスク。
        pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(period, searchPeopleList, searchTagList, babyFlag) {
            @Override
            void onPhotosReady(ArrayList<Photo> photos) {
                // 写真選択状態を復元する。
                PhotoBookSelectionHelper.selectPhotosFromDto(dto.dataType, dto.fileIdList, photos);

                // 表紙写真を写真一覧から探し、編集中ドキュメント画面を生成して表示。
                Photo selectedFrontPhoto = PhotoBookSelectionHelper.findFrontPhoto(dto.frontFileId, photos);
                // The album id is passed so that later saves update this album instead of creating
                // a new one, and the stored print flag comes along so the detail screen starts in
                // the saved state.
                PhotoBookDetailFragment detailFragment = PhotoBookDetailFragment.newInstance(albumId, period,
                        searchPeopleList, searchTagList, babyFlag, photos, selectedFrontPhoto, title, printFlag);
                showFragment(detailFragment, "PhotoBookDetailFragment");
            }

        }.execute();

    }

    /**
     * The period and event title are cleared so that neither an earlier event launch nor a chosen
     * travel leaks into the new album's search or title.
     */
    @Override
    public void onCreateAlbumRequested() {
        // 内部状態を初期化し、アルバム種別選択フラグメントを表示。

        period = null;
        eventTitle = null;

        PhotoBookKindSelectionFragment fragment = PhotoBookKindSelectionFragment.newInstance();
        showFragment(fragment, "PhotoBookAlbumTypeSelectionFragment");
    }

    /**
     * The delete runs in DeleteAlbumTask, whose result handler updates the local database and the
     * list screen.
     */
    @Override
    public void onAlbumDeleteRequested(long albumId) {

        DeleteAlbumTask task = new DeleteAlbumTask(getApplicationContext(), albumId);

        // プログレスダイアログを表示して、削除タスクを開始。
        task.execute();
    }

    /**
     * Same reset as onCreateAlbumRequested, here reached from a different fragment listener; both
     * open the kind selection screen under the same tag.
     */
    @Override
    public void onCreateRequested() {
        // 内部状態を初期化し、アルバム種別選択フラグメントを表示。

        period = null;
        eventTitle = null;

        PhotoBookKindSelectionFragment fragment = PhotoBookKindSelectionFragment.newInstance();
        showFragment(fragment, "PhotoBookAlbumTypeSelectionFragment");
    }

    /**
     * Starts the flow for the chosen type and stores the type first, since later callbacks such as
     * title building read albumType. Child and pet albums need the home location set, travel
     * albums start from detected travels or a manual period, and custom albums go to the condition
     * screen after an initial query.
     */
    @Override
    public void onAlbumTypeSelected(int type) {

        this.albumType = type;

        switch (type) {

            case 1:

                // The do-while(false) block lets each failed check break out of the case early
                // without nesting the steps that follow.
                do {
                    // マイホームが設定されていないと、アルバム作成できない。
                    if (!HomeStore.isHomeSet(getApplicationContext())) {
                        PromptDialogFragment dialog = PromptDialogFragment.newInstance(type);
                        dialog.show(getSupportFragmentManager(), "my_home_setting_prompt_dialog");
                        break;
                    }

                    // 人物一覧取得。
                    final ArrayList<People> peopleList = PhotoBookOption.getAllPeople(database,
                            getApplicationContext());

                    // 取得結果が空か調べる。
                    if (peopleList.isEmpty()) {
                        // 人物一覧が空なら、案内を表示。
                        new ConfirmDialogFragment.Builder().setCancelable(false)
                                .setMessageId(R.string.message_people_photo_not_exists_for_photo_book)
                                .setPositiveTextId(R.string.ok).build().show(getSupportFragmentManager(),
                                        "TAG_DIALOG_NO_PHOTOS");
                        break;
                    }

                    // 人物選択フラグメントを表示。
                    PhotoBookPersonSelectionFragment fragment = PhotoBookPersonSelectionFragment.newInstance(false,
                            albumType, peopleList, 0);
                    showFragment(fragment, "PhotoBookPersonSelectionFragment");
                } while (false);

                break;

            case 3:

                do {
                    // マイホームが設定されていないと、アルバム作成できない。
                    if (!HomeStore.isHomeSet(getApplicationContext())) {
                        PromptDialogFragment dialog = PromptDialogFragment.newInstance(type);
                        dialog.show(getSupportFragmentManager(), "my_home_setting_prompt_dialog");
                        break;
                    }

                    // タグ一覧取得
                    final ArrayList<Tag> tags = PhotoBookOption.getAllTags(database);

                    // 取得結果が空か調べる。
                    if (tags.isEmpty()) {
                        // タグ一覧が空なら、案内を表示。
                        new ConfirmDialogFragment.Builder().setCancelable(false)
                                .setMessageId(R.string.message_animal_photo_not_exists_for_photo_book)
                                .setPositiveTextId(R.string.ok).build().show(getSupportFragmentManager(),
                                        "TAG_DIALOG_NO_PHOTOS");
                        break;
                    }

                    // すべて選択する。
                    PhotoBookOption.selectTags(tags, true);

                    // 既存のペットアルバムを検索。
                    final List<PhotoAlbumDto> existingAlbums = PhotoAlbumDao.findByAlbumTypeAndDeleteFlag(database,
                            3, 0);

                    // With no pet album saved yet, the query has no period, and the period shown
                    // is derived from the photos that come back.
                    if (existingAlbums.size() == 0) {
                        // 既存アルバムが無ければ、期間は写真一覧から求める。
                        pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(null, null, tags, 0) {

                            @Override
                            void onPhotosReady(ArrayList<Photo> photos) {

                                PhotoBookPhotoSelectionFragment photoFragment = PhotoBookPhotoSelectionFragment
                                        .newInstance(false, calculatePeriod(photos), null, tags, 0, photos);
                                showFragment(photoFragment, "PhotoBookPhotoSelectionFragment");
                            }

                        }.execute();

                    } else {
                        // 既存アルバムがあれば、最後のアルバムの終了日をもとに今日までの期間を設定する。

                        PhotoAlbumDto latestAlbumDto = existingAlbums.get(existingAlbums.size() - 1);
                        // The last element of existingAlbums is treated as the most recent pet
                        // album, so this depends on the order in which
                        // findByAlbumTypeAndDeleteFlag returns rows.
                        PhotoBookPeriod latestAlbumPeriod = new PhotoBookPeriod(latestAlbumDto.startDatetime,
                                latestAlbumDto.endDatetime);

                        // The start date of the new period comes from the last album's end date:
                        // the result of c decides whether e(1L) applied to that date is used or
                        // the value from LocalDate.now() is used.
                        org.threeten.bp.LocalDate latestStartDate = latestAlbumPeriod.getEndDate();
                        org.threeten.bp.LocalDate newStartDate = latestStartDate.isBefore(org.threeten.bp.LocalDate.now())
                                ? latestStartDate.plusDays(1L)
                                : org.threeten.bp.LocalDate.now();

                        // The new period ends at the value from LocalDate.now(), the same value used as
                        // the fallback start, and the task below searches within it.
                        final PhotoBookPeriod newPeriod = new PhotoBookPeriod(newStartDate, org.threeten.bp.LocalDate.now());

                        // 写真一覧取得タスク。
                        pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(newPeriod, null, tags, 0) {

                            @Override
                            void onPhotosReady(ArrayList<Photo> photos) {

                                PhotoBookPhotoSelectionFragment fragment = PhotoBookPhotoSelectionFragment
                                        .newInstance(false, newPeriod, null, tags, 0, photos);
                                showFragment(fragment, "PhotoBookPhotoSelectionFragment");
                            }

                        }.execute();
                    }

                } while (false);
                break;

            // A non-empty travel list from loadTravels lets the user pick a detected trip; an
            // empty list goes straight to setting a travel period by hand.
            case 2:

                // 旅行アルバムは、旅行イベントのリストをDBから取得する。
                final ArrayList<Travel> travels = loadTravels();

                // loadTravels returns travels ordered by end date, newest first, and that order is
                // handed to the selection screen as it is.
                if (travels.size() > 0) {
                    // 旅行選択フラグメントを表示。
                    PhotoBookTravelSelectionFragment fragment = PhotoBookTravelSelectionFragment.newInstance(travels);
                    showFragment(fragment, "TravelSelection");
                } else {
                    // リストが空なら期間設定フラグメントを表示。
                    PhotoBookTravelPeriodSettingFragment fragment = PhotoBookTravelPeriodSettingFragment.newInstance();
                    showFragment(fragment, "PhotoBookTravelPeriodSettingFragment");
                }

                break;

            // Custom albums query with every person and every tag and no period, so the returned
            // photos define the starting range of the condition screen.
            case 4:

                // 人物一覧とタグ一覧を取得し、写真一覧取得後に条件設定フラグメントを表示。
                final ArrayList<People> peopleList = PhotoBookOption.getAllPeople(database, getApplicationContext());
                final ArrayList<Tag> tagList = PhotoBookOption.getAllTagsWithUsers(database);

                // babyFlag 0 is passed, the same value every other new-album query here starts
                // with.
                pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(null, peopleList, tagList, 0) {
                    @Override
                    void onPhotosReady(ArrayList<Photo> photos) {
                        // 期間を、写真一覧から計算。
                        PhotoBookPeriod calculatedPeriod = calculatePeriod(photos);
                        // 終点を今日にする。
                        calculatedPeriod.setEndDate(org.threeten.bp.LocalDate.now());

                        PhotoBookConditionFragment fragment = PhotoBookConditionFragment.newInstance(type, true,
                                calculatedPeriod, peopleList, tagList, 0);
                        showFragment(fragment, "PhotoBookConditionSettingFragmentStartupOfCustom");
                    }
                }.execute();

                break;

            default:
                break;
        }
    }

    /**
     * At least 30 selected photos are needed before the detail screen opens. For example, 29
     * selected photos bring up the shortage alert, whose onConfirm may still continue; 30 photos
     * move on to the check for photos under 1 MiB.
     */
    @Override
    public void onDecision(PhotoBookPhotoSelectionFragment fragment) {

        final ArrayList<Photo> selectedPhotos = fragment.getSelectedPhotos();

        // This is the only place the 30-photo minimum is checked, and the shortage dialog's
        // confirm path leads on to the same small-photo check.
        if (selectedPhotos.size() < 30) {
            // 枚数が所定に満たなければ、アラートダイアログ表示。
            PhotoShortageAlertDialog dialog = PhotoShortageAlertDialog.newInstance();
            dialog.show(getSupportFragmentManager(), "tag_photo_shortage_alert_dialog");
        } else {
            // 枚数が足りれば、小さな写真が含まれるか判定する。
            if (containsSmallPhoto(selectedPhotos)) {
                // 小さな写真が含まれるなら、警告ダイアログ表示。
                new ConfirmDialogFragment.Builder().setCancelable(false)
                        .setMessageId(R.string.message_contains_small_size_photo)
                        .setPositiveTextId(R.string.ok).setNegativeTextId(R.string.cancel).build().show(
                                getSupportFragmentManager(), "TAG_DIALOG_CONTAINS_SMALL_PHOTO");
            } else {
                // 編集中ドキュメント画面を表示。
                showDetailFragment(fragment);
            }
        }
    }

    /**
     * The condition screen is opened with startup-of-custom set to false and its own tag, so
     * onDecisionClick later updates this selection screen instead of pushing a new one.
     */
    @Override
    public void onChangeCondition(PhotoBookPhotoSelectionFragment fragment) {
        // 人物・期間・タグ・赤ん坊状態を前のフラグメントから取り出して、条件設定フラグメントを表示。
        final ArrayList<People> people = fragment.getPeople();
        final ArrayList<Tag> tags = fragment.getTags();
        final int babyFlag = fragment.getBabyFlag();
        final PhotoBookPeriod period = fragment.getPeriod();

        PhotoBookConditionFragment newFragment = PhotoBookConditionFragment.newInstance(albumType, false, period,
                people, tags, babyFlag);
        showFragment(newFragment, "PhotoBookConditionSettingFragment");
    }

    /**
     * Opens the photo viewer on the full photo list of the selection screen, starting at the
     * tapped position.
     */
    @Override
    public void onItemChanged(PhotoBookPhotoSelectionFragment fragment, int position) {
        // 写真閲覧フラグメントを表示。
        PhotoBookDisplayFragment newFragment = PhotoBookDisplayFragment.newInstance(fragment.getPhotos(), position);
        showFragment(newFragment, "PhotoBookDisplayFragment");
    }

    /**
     * The format string receives the selection count first and the total photo count second.
     */
    @Override
    public void onPhotoCountChanged(int photoCount, int selectionCount) {
        countView.setText(String.format(getString(R.string.label_selected_and_selectable_count), selectionCount,
                photoCount));
    }

    /**
     * Clearing here keeps a count from a closed selection screen from staying in the toolbar.
     */
    @Override
    public void onViewDestroyed(PhotoBookPhotoSelectionFragment fragment) {
        // 表示文字列をクリアする。
        countView.setText("");
    }

    /**
     * The flag true marks the new selection screen as opened from the detail screen, so
     * showDetailFragment later writes the results back into that detail screen and pops.
     */
    @Override
    public void onEditRequested(PhotoBookDetailFragment fragment) {
        // 編集中アルバムの条件で写真選択画面を開き直す。
        PhotoBookPhotoSelectionFragment photoSelectFragment = PhotoBookPhotoSelectionFragment.newInstance(true,
                fragment.getPeriod(), fragment.getPeopleList(), fragment.getTagList(), fragment.getBabyFlag(),
                fragment.getPhotoList());
        showFragment(photoSelectFragment, "PhotoBookPhotoSelectionFragment");
    }

    /**
     * The change-front screen receives the selected photos and the current cover, and
     * onFrontPhotoChanged writes the choice back.
     */
    @Override
    public void onCoverPhotoChanged(ArrayList<Photo> selectedPhotos, Photo frontPhoto) {
        // 表紙写真再選択フラグメントを表示。
        PhotoBookChangeFrontFragment fragment = PhotoBookChangeFrontFragment.newInstance(selectedPhotos, frontPhoto);
        showFragment(fragment, "PhotoBookChangeFrontFragment");
    }

    /**
     * Before the order dialog opens, the album must exist on the server and match the editor: an
     * unsaved album is created, a saved album with changes is updated, and an unchanged saved
     * album goes straight to the dialog. The dialog is shown only after a save succeeds; otherwise
     * a toast or the unsynchronized-error task follows.
     */
    @Override
    public void onOrderRequested(final PhotoBookDetailFragment fragment, ArrayList<Photo> photos, Photo frontPhoto) {

        // The null check comes first because hasUnsavedChanges unboxes the server id; || skips the
        // comparison for unsaved albums.
        if (fragment.getPrevServerId() == null || hasUnsavedChanges(fragment)) {
            // 未保存、または変更ありなら、アルバムを保存してから注文確認ダイアログを表示する。
            PhotoAlbumDto newAlbum = new PhotoAlbumDto();
            // The cover photo's storage type becomes the album's data type, and its server id
            // becomes the front file id.
            newAlbum.dataType = fragment.getFrontPhoto().storageType;
            newAlbum.albumType = albumType;
            newAlbum.babyFlag = fragment.getBabyFlag();
            newAlbum.titleName = fragment.getTitle();
            newAlbum.frontFileId = fragment.getFrontPhoto().serverId;
            newAlbum.startDatetime = fragment.getPeriod().getStartMillis();
            newAlbum.endDatetime = fragment.getPeriod().getEndMillis();
            newAlbum.printFlag = 0;
            newAlbum.deleteFlag = 0;

            List<PhotoAlbumFileDto> fileDtos = toFileDtos(fragment.getSelectedPhotos());
            List<PhotoAlbumFaceDto> faceDtos = fragment.getPeopleList() != null
                    ? toFaceDtos(fragment.getPeopleList())
                    : null;
            List<PhotoAlbumTagDto> tagDtos = fragment.getTagList() != null ? toTagDtos(fragment.getTagList()) : null;

            // For an update, a list is attached to the request DTO only when it differs from the
            // stored one, while the full lists still go to the UpdateAlbumTask constructor, whose
            // success handler writes them back to the album before the local update.
            if (fragment.getPrevServerId() != null) {
                // 保存済みのアルバムは更新要求。

                fragment.setPrintFlag(0);

                // 変更のあったリストだけを送信する。
                if (PhotoAlbumWriter.hasFileListChanged(database, fragment.getPrevServerId(), fileDtos)) {
                    newAlbum.fileIdList = fileDtos;
                }
                if (faceDtos != null && PhotoAlbumWriter.hasFaceListChanged(database, fragment.getPrevServerId(),
                        faceDtos)) {
                    newAlbum.faceIdList = faceDtos;
                }
                if (tagDtos != null && PhotoAlbumWriter.hasTagListChanged(database, fragment.getPrevServerId(),
                        tagDtos)) {
                    newAlbum.tagList = tagDtos;
                }

                // The request DTO carries the existing server id so the update targets the stored
                // album.
                newAlbum.id = fragment.getPrevServerId();
                UpdateAlbumTask task = new UpdateAlbumTask(getApplicationContext(), fragment.getPrevServerId(),
                        newAlbum, fileDtos, faceDtos, tagDtos) {

                    @Override
                    void onUpdateResult(int mResult, Long newPrevServerId) {

                        // Result 0 is success, 1 means the album is not yet synchronized, and any
                        // other value is shown as an update failure.
                        switch (mResult) {

                            case 0:

                                // 注文確認ダイアログ表示。
                                PhotoBookOrderConfirmDialog orderConfirmDialog = PhotoBookOrderConfirmDialog
                                        .newInstance();
                                orderConfirmDialog.show(getSupportFragmentManager(), "PhotoBookOrderConfirmDialog");
                                break;

                            // An unsynchronized album does not open the order dialog; a separate
                            // task runs and then shows the error toast.
                            case 1:

                                // 未同期エラーの処理を、プログレスダイアログ付きバックグラウンドタスクで行う。
                                UnsynchronizedErrorTask errorTask = new UnsynchronizedErrorTask(context, database);
                                errorTask.execute();

                                break;

                            // Any unrecognised result value shows the update-failure toast and no
                            // dialog.
                            default:
                                Toast.makeText(getApplicationContext(), R.string.message_failed_to_update_photo_album,
                                        Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                // プログレスダイアログを表示して、保存処理を開始。
                task.execute();

            } else {
                // 初回保存ケース。アルバム作成要求へ。
                newAlbum.fileIdList = fileDtos;
                // A new album sends all of its lists, and the face and tag lists stay null when
                // the editor has none.
                newAlbum.faceIdList = faceDtos;
                newAlbum.tagList = tagDtos;
                // CreateAlbumTask saves the album locally under the returned server id before
                // calling onCreateResult.
                CreateAlbumTask task = new CreateAlbumTask(getApplicationContext(), newAlbum) {

                    @Override
                    void onCreateResult(boolean result, Long newPrevServerId) {

                        // The new server id is stored in the editor, so a later back press or
                        // order compares against the saved album instead of treating it as new.
                        if (result) {
                            // 作成されたアルバムのIDを編集中ドキュメント画面に設定。
                            fragment.setPrevServerId(newPrevServerId);
                            // 注文確認ダイアログ表示。
                            PhotoBookOrderConfirmDialog orderConfirmDialog = PhotoBookOrderConfirmDialog.newInstance();
                            orderConfirmDialog.show(getSupportFragmentManager(), "PhotoBookOrderConfirmDialog");
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.message_failed_to_create_photo_album,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                // プログレスダイアログを表示して、保存処理を開始。
                task.execute();
            }
        } else {
            // 変更無しで保存済みなら、そのまま注文確認ダイアログを表示。
            PhotoBookOrderConfirmDialog orderConfirmDialog = PhotoBookOrderConfirmDialog.newInstance();
            // No save is needed, so the dialog opens right away.
            orderConfirmDialog.show(getSupportFragmentManager(), "PhotoBookOrderConfirmDialog");
        }
    }

    @Override
    public void onPhotoClicked(PhotoBookDetailFragment fragment, ArrayList<Photo> photos, int position) {
        // 写真閲覧フラグメントを表示。
        PhotoBookDisplayFragment newFragment = PhotoBookDisplayFragment.newInstance(photos, position);
        showFragment(newFragment, "PhotoBookDisplayFragment");
    }

    @Override
    public void onPhotoRemoveRequested(PhotoBookDetailFragment fragment, ArrayList<Photo> selectedPhotos, int index) {
        // 写真閲覧フラグメントを表示。
        PhotoBookDisplayFragment newFragment = PhotoBookDisplayFragment.newInstance(selectedPhotos, index);
        showFragment(newFragment, "PhotoBookDisplayFragment");
    }

    /**
     * The detail screen is found by tag and its selected photos, cover and title are read before
     * the background call, so the order screen receives the album as it stood when confirmed.
     */
    @Override
    public void onPhotoBookOrderConfirmed(PhotoBookOrderConfirmDialog dialog) {

        // 編集中ドキュメント画面から現在のアルバム内容を取得。
        PhotoBookDetailFragment fragment = (PhotoBookDetailFragment) getSupportFragmentManager()
                .findFragmentByTag("PhotoBookDetailFragment");
        final ArrayList<Photo> selectedPhotos = fragment.getSelectedPhotos();
        final Photo frontPhoto = fragment.getFrontPhoto();
        final String title = fragment.getTitle();

        // onUrlFetched runs only when the fetched string is non-empty; on a null or empty result
        // the progress dialog closes and nothing else happens.
        FetchUrlTask task = new FetchUrlTask() {

            @Override
            void onUrlFetched(String url) {
                // 注文フラグメントを表示。
                PhotoBookOrderFragment orderFragment = PhotoBookOrderFragment.newInstance(url, selectedPhotos,
                        frontPhoto, title);
                showFragment(orderFragment, "PhotoBookOrderFragment");
            }

        };

        task.execute();
    }

    /**
     * Saves the album in the same way as onOrderRequested, but on success clears every screen and
     * shows the album list instead of ordering. Unlike the order path, it saves even when nothing
     * has changed.
     */
    @Override
    public void onAddPhotoRequested(final PhotoBookDetailFragment fragment) {
        // アルバムを保存して、アルバム一覧画面へ戻る。
        PhotoAlbumDto newAlbum = new PhotoAlbumDto();
        newAlbum.dataType = fragment.getFrontPhoto().storageType;
        newAlbum.albumType = albumType;
        newAlbum.babyFlag = fragment.getBabyFlag();
        newAlbum.titleName = fragment.getTitle();
        newAlbum.frontFileId = fragment.getFrontPhoto().serverId;
        newAlbum.startDatetime = fragment.getPeriod().getStartMillis();
        newAlbum.endDatetime = fragment.getPeriod().getEndMillis();
        newAlbum.printFlag = 0;
        newAlbum.deleteFlag = 0;

        List<PhotoAlbumFileDto> fileDtos = toFileDtos(fragment.getSelectedPhotos());
        List<PhotoAlbumFaceDto> faceDtos = fragment.getPeopleList() != null
                ? toFaceDtos(fragment.getPeopleList())
                : null;
        List<PhotoAlbumTagDto> tagDtos = fragment.getTagList() != null ? toTagDtos(fragment.getTagList()) : null;

        // A saved album gets an update that carries only the changed lists and has its print flag
        // reset; an unsaved album gets a create request with all lists.
        if (fragment.getPrevServerId() != null) {
            // 保存済みのアルバムは更新要求。

            fragment.setPrintFlag(0);

            // 変更のあったリストだけを送信する。
            if (PhotoAlbumWriter.hasFileListChanged(database, fragment.getPrevServerId(), fileDtos)) {
                newAlbum.fileIdList = fileDtos;
            }
            if (faceDtos != null && PhotoAlbumWriter.hasFaceListChanged(database, fragment.getPrevServerId(),
                    faceDtos)) {
                newAlbum.faceIdList = faceDtos;
            }
            if (tagDtos != null && PhotoAlbumWriter.hasTagListChanged(database, fragment.getPrevServerId(), tagDtos)) {
                newAlbum.tagList = tagDtos;
            }

            // The existing server id goes into the request DTO so the update replaces the stored
            // album.
            newAlbum.id = fragment.getPrevServerId();
            UpdateAlbumTask task = new UpdateAlbumTask(getApplicationContext(), fragment.getPrevServerId(), newAlbum,
                    fileDtos, faceDtos, tagDtos) {

                @Override
                void onUpdateResult(int mResult, Long newPrevServerId) {

                    switch (mResult) {

                        // On success the whole back stack is cleared before the list is shown, so
                        // back from the list finishes the activity.
                        case 0:

                            // アルバム一覧フラグメントを表示。
                            clearFragments();

                            PhotoBookListFragment newFragment = PhotoBookListFragment.newInstance();
                            showFragment(newFragment, "PhotoBookListFragment");
                            break;

                        case 1:

                            // 未同期エラーの処理を、プログレスダイアログ付きバックグラウンドタスクで行う。
                            UnsynchronizedErrorTask errorTask = new UnsynchronizedErrorTask(context, database);
                            errorTask.execute();

                            break;

                        default:
                            Toast.makeText(getApplicationContext(), R.string.message_failed_to_update_photo_album,
                                    Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // プログレスダイアログを表示して、保存処理を開始。
            task.execute();

        } else {
            // 初回保存ケース。アルバム作成要求へ。
            newAlbum.fileIdList = fileDtos;
            newAlbum.faceIdList = faceDtos;
            newAlbum.tagList = tagDtos;
            CreateAlbumTask task = new CreateAlbumTask(getApplicationContext(), newAlbum) {

                @Override
                void onCreateResult(boolean result, Long newPrevServerId) {

                    // Here too the list replaces every screen, including the editor, once the
                    // album is created.
                    if (result) {

                        // アルバム一覧フラグメントを表示。
                        clearFragments();

                        PhotoBookListFragment newFragment = PhotoBookListFragment.newInstance();
                        showFragment(newFragment, "PhotoBookListFragment");

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.message_failed_to_create_photo_album,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // プログレスダイアログを表示して、保存処理を開始。
            task.execute();
        }
    }

    /**
     * Builds one file DTO per photo, in list order. Storage type 1 puts the server id in
     * fileManageId and every other type puts it in fileJs3Id, so each DTO has exactly one of the
     * two fields set.
     */
    @NonNull
    private List<PhotoAlbumFileDto> toFileDtos(ArrayList<Photo> photos) {
        List<PhotoAlbumFileDto> fileDtos = new ArrayList<>();
        for (Photo photo : photos) {
            final PhotoAlbumFileDto fileDto = new PhotoAlbumFileDto();
            // ファイルの格納先種別を判定して、どちらかのIDフィールドに値をセットする。
            if (photo.storageType == 1) {
                // Only storage type 1 is stored as a manage id; any other value, including unknown
                // ones, goes to the other field.
                fileDto.fileManageId = photo.serverId;
            } else {
                fileDto.fileJs3Id = photo.serverId;
            }
            fileDtos.add(fileDto);
        }
        return fileDtos;
    }

    /**
     * Returns null for a null list, so callers and hasUnsavedChanges can tell "no people
     * condition" from an empty selection. Only checked people become DTOs: with three people of
     * whom one is checked, the result has one element.
     */
    @Nullable
    private static List<PhotoAlbumFaceDto> toFaceDtos(@Nullable ArrayList<People> people) {
        if (people == null) {
            return null;
        }
        List<PhotoAlbumFaceDto> fragmentFaceDtos = new ArrayList<PhotoAlbumFaceDto>();
        for (People p : people) {
            // Unchecked people are skipped, so an empty list comes back when nobody is checked.
            if (p.checked) {
                PhotoAlbumFaceDto faceDto = new PhotoAlbumFaceDto();
                // 人物の種別を判定して、どちらかのIDフィールドに値をセットする。
                if (p instanceof People.Manage) {
                    // Any People that is not People.Manage is cast to People.Js3, so another
                    // subclass would throw ClassCastException here.
                    faceDto.faceGroupManageId = ((People.Manage) p).faceId;
                } else {
                    faceDto.faceGroupJs3Id = ((People.Js3) p).faceId;
                }
                fragmentFaceDtos.add(faceDto);
            }
        }
        return fragmentFaceDtos;
    }

    /**
     * Returns null for a null list and otherwise one DTO per selected plain tag. A selected user
     * tag expands to one DTO per id, all with the same name: a user tag with ids 5 and 9 yields
     * two DTOs with userTagId 5 and 9.
     */
    @Nullable
    private static List<PhotoAlbumTagDto> toTagDtos(@Nullable ArrayList<Tag> tags) {
        if (tags == null) {
            return null;
        }
        ArrayList<PhotoAlbumTagDto> fragmentTagDtos = new ArrayList<>();
        for (Tag tag : tags) {
            // Unselected tags produce no rows, so an empty list comes back when nothing is
            // selected.
            if (tag.checked) {
                // ユーザータグは、タグIDごとに1行ずつ定義する。
                if (tag instanceof Tag.User) {
                    // Only user tags set userTagId; other tags are identified by name alone.
                    Tag.User userTag = (Tag.User) tag;
                    for (long tagId : userTag.ids) {
                        final PhotoAlbumTagDto tagDto = new PhotoAlbumTagDto();
                        tagDto.userTagId = tagId;
                        tagDto.tagName = userTag.name;
                        fragmentTagDtos.add(tagDto);
                    }
                } else {
                    final PhotoAlbumTagDto tagDto = new PhotoAlbumTagDto();
                    tagDto.tagName = tag.name;
                    fragmentTagDtos.add(tagDto);
                }
            }
        }

        return fragmentTagDtos;
    }

    /**
     * Drops every screen and shows the list or the tutorial again, based on a fresh count of
     * active albums.
     */
    @Override
    public void onRestartRequested() {

        // アルバムの有無に応じて、一覧かチュートリアルを表示し直す。
        long count = PhotoAlbumDao.countActive(database, 0);
        // Clearing also empties fragmentTags, so the one pushed next is the only tag left.
        clearFragments();
        if (0 < count) {
            showFragment(PhotoBookListFragment.newInstance(), "PhotoBookListFragment");
        } else {
            showFragment(PhotoBookTutorialFragment.newInstance(), "PhotoBookTutorialFragment");
        }
    }

    /**
     * The detail screen below the change-front screen is found by tag and updated before this
     * screen is popped, so the new cover is visible on return.
     */
    @Override
    public void onFrontPhotoChanged(PhotoBookChangeFrontFragment fragment, Photo frontPhoto) {
        // 選ばれた写真で編集中ドキュメント画面を更新して前画面に戻る。
        PhotoBookDetailFragment detailFragment = (PhotoBookDetailFragment) getSupportFragmentManager()
                .findFragmentByTag("PhotoBookDetailFragment");
        detailFragment.setFrontPhoto(frontPhoto);
        popFragment();
    }

    /**
     * The preset period from an event launch is used when present; with no preset the query runs
     * without a period and the period is derived from the returned photos.
     */
    @Override
    public void onSelectionConfirmed(PhotoBookPersonSelectionFragment fragment) {

        final ArrayList<People> selectedPeopleList = fragment.getPeople();
        final int babyFlag = fragment.getBabyFlag();

        // 選択された人物で写真一覧を取得し、写真選択フラグメントを表示。
        // （期間が未設定なら、写真一覧から期間を求める。）
        pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(period, selectedPeopleList, null, babyFlag) {

            @Override
            void onPhotosReady(ArrayList<Photo> photos) {

                // The field is read when the photos arrive, not when the task starts, so a change
                // to period in between would be used here.
                final PhotoBookPeriod selectedPeriod = period == null ? calculatePeriod(photos) : period;
                PhotoBookPhotoSelectionFragment photoFragment = PhotoBookPhotoSelectionFragment.newInstance(false,
                        selectedPeriod, selectedPeopleList, null, babyFlag, photos);
                showFragment(photoFragment, "PhotoBookPhotoSelectionFragment");
            }

        }.execute();
    }

    /**
     * Person selection opened from a condition screen writes the chosen people back to it before
     * popping. The condition screen is looked up under the regular tag first and then under the
     * custom startup tag. With neither present, the screen only pops.
     */
    @Override
    public void onNextStep(final PhotoBookPersonSelectionFragment fragment) {

        // 現在選択されている人物を取得。
        final ArrayList<People> people = fragment.getPeople();

        // 条件設定画面を探す。
        PhotoBookConditionFragment foundFragment = (PhotoBookConditionFragment) getSupportFragmentManager()
                .findFragmentByTag("PhotoBookConditionSettingFragment");
        // The regular tag takes priority; the custom startup tag is tried only when the regular
        // screen is missing.
        final PhotoBookConditionFragment ConditionFragment = foundFragment == null
                ? (PhotoBookConditionFragment) getSupportFragmentManager()
                        .findFragmentByTag("PhotoBookConditionSettingFragmentStartupOfCustom")
                : foundFragment;

        if (ConditionFragment != null) {
            // For child albums the people change the date range, so the photos are queried again
            // with no period and the condition screen's period is replaced with one computed from
            // the result.
            if (albumType == 1) {
                // 子供アルバムの場合
                final ArrayList<Tag> tags = ConditionFragment.getTags();
                // The tags and baby flag come from the condition screen, because this screen only
                // supplies people.
                final int babyFlag = ConditionFragment.getBabyFlag();

                // 写真一覧を取得して期間を更新する。
                pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(null, people, tags, babyFlag) {

                    // The period is set before the people, and the pop happens only after the
                    // query finishes, so returning to the condition screen shows both updates.
                    @Override
                    void onPhotosReady(ArrayList<Photo> photos) {
                        // 期間を写真一覧から求めて更新。
                        ConditionFragment.setPeriod(calculatePeriod(photos));

                        // 人物の選択状態も反映。
                        ConditionFragment.setPeople(people);
                        popFragment();
                    }
                }.execute();
            } else {
                // 選択状態を反映して前フラグメントに戻る。
                ConditionFragment.setPeople(people);
                // Other album types keep their period, so only the people are written back.
                popFragment();
            }
        } else {
            // With no condition screen to update, this screen is simply popped.
            popFragment();
        }
    }

    /**
     * The format string receives only the number of selected people.
     */
    @Override
    public void onSelectionChanged(PhotoBookPersonSelectionFragment fragment, int selectedCount) {
        countView.setText(String.format(getString(R.string.label_selected_count), selectedCount));
    }

    @Override
    public void onViewDestroyed(PhotoBookPersonSelectionFragment fragment) {
        // 表示文字列をクリアする。
        countView.setText("");
    }

    /**
     * Opens period editing seeded with the period passed in; onPeriodSet for
     * PhotoBookPeriodSettingFragment writes the result back.
     */
    @Override
    public void onPeriodClick(PhotoBookPeriod clicked) {
        PhotoBookPeriodSettingFragment newFragment = PhotoBookPeriodSettingFragment.newInstance(clicked);
        showFragment(newFragment, "PhotoBookPeriodSettingFragment");
    }

    /**
     * The flag true marks the person screen as opened from the condition screen, and the current
     * album type goes with it.
     */
    @Override
    public void onPeopleClick(ArrayList<People> people, int babyFlag) {
        PhotoBookPersonSelectionFragment newFragment = PhotoBookPersonSelectionFragment.newInstance(true, albumType,
                people, babyFlag);
        showFragment(newFragment, "PhotoBookPersonSelectionFragment");
    }

    /**
     * The tag editor gets the current album type and tags; onTagsConfirmed writes the choice back.
     */
    @Override
    public void onTagsClick(ArrayList<Tag> tags) {
        PhotoBookTagSettingFragment newFragment = PhotoBookTagSettingFragment.newInstance(albumType, tags);
        showFragment(newFragment, "PhotoBookTagSettingFragment");
    }

    /**
     * Runs the query for the conditions on screen. Opened as the custom startup screen, the result
     * opens a new selection screen; opened from a selection screen, the result replaces that
     * screen's conditions and photos and the condition screen is popped.
     */
    @Override
    public void onDecisionClick(final PhotoBookConditionFragment fragment) {

        final ArrayList<People> people = fragment.getPeople();
        final ArrayList<Tag> tags = fragment.getTags();
        final PhotoBookPeriod period = fragment.getPeriod();
        final int babyFlag = fragment.getBabyFlag();

        pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(period, people, tags, babyFlag) {
            @Override
            void onPhotosReady(ArrayList<Photo> photos) {

                // isStartupOfCustom matches the flag passed to newInstance: true from the custom
                // type entry, false from onChangeCondition.
                if (fragment.isStartupOfCustom()) {
                    PhotoBookPhotoSelectionFragment newFragment = PhotoBookPhotoSelectionFragment.newInstance(false,
                            period, people, tags, babyFlag, photos);
                    showFragment(newFragment, "PhotoBookPhotoSelectionFragment");
                } else {
                    // The existing selection screen is updated in place rather than replaced, so
                    // it keeps its position in the back stack under the condition screen.
                    PhotoBookPhotoSelectionFragment selectionFragment = (PhotoBookPhotoSelectionFragment) getSupportFragmentManager()
                            .findFragmentByTag("PhotoBookPhotoSelectionFragment");
                    selectionFragment.setPeople(people);
                    selectionFragment.setTags(tags);
                    selectionFragment.setPeriod(period);
                    selectionFragment.setBabyFlag(babyFlag);
                    selectionFragment.setPhotos(photos);
                    popFragment();
                }
            }
        }.execute();
    }

    /**
     * Writes the chosen period to a condition screen, trying the regular tag first and then the
     * custom startup tag, and pops the period screen in every case.
     */
    @Override
    public void onPeriodSet(PhotoBookPeriodSettingFragment fragment, PhotoBookPeriod period) {
        // 条件設定画面があれば、期間を反映する。
        PhotoBookConditionFragment ConditionFragment = (PhotoBookConditionFragment) getSupportFragmentManager()
                .findFragmentByTag("PhotoBookConditionSettingFragment");
        // Both tags are tried because the condition screen is registered under one of two names,
        // depending on how it was opened.
        if (ConditionFragment == null) {
            ConditionFragment = (PhotoBookConditionFragment) getSupportFragmentManager()
                    .findFragmentByTag("PhotoBookConditionSettingFragmentStartupOfCustom");
        }

        if (ConditionFragment != null) {
            ConditionFragment.setPeriod(period);
        }

        popFragment();
    }

    /**
     * Same lookup as the period case; the tags are written only when a condition screen exists,
     * and the tag screen is popped either way.
     */
    @Override
    public void onTagsConfirmed(PhotoBookTagSettingFragment fragment, ArrayList<Tag> tags) {

        // 条件設定画面があれば、タグを反映する。
        PhotoBookConditionFragment conditionFragment = (PhotoBookConditionFragment) getSupportFragmentManager()
                .findFragmentByTag("PhotoBookConditionSettingFragment");
        if (conditionFragment == null) {
            conditionFragment = (PhotoBookConditionFragment) getSupportFragmentManager()
                    .findFragmentByTag("PhotoBookConditionSettingFragmentStartupOfCustom");
        }

        // Both branches pop, so the difference is only whether tags are written back.
        if (conditionFragment != null) {
            conditionFragment.setTags(tags);
            popFragment();
        } else {
            popFragment();
        }
    }

    /**
     * A chosen travel searches every person within the travel's period, and its title becomes the
     * album title through eventTitle.
     */
    @Override
    public void onTravelSelected(PhotoBookTravelSelectionFragment fragment, String title, PhotoBookPeriod period) {

        // 人物一覧取得。
        final ArrayList<People> peopleList = PhotoBookOption.getAllPeople(database, getApplicationContext());

        // The preset period is cleared so that a stale event period cannot reach
        // onSelectionConfirmed later, while eventTitle is set for buildAlbumTitle.
        this.period = null;
        this.eventTitle = title;

        pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(period, peopleList, null, 0) {

            @Override
            void onPhotosReady(ArrayList<Photo> photos) {

                PhotoBookPhotoSelectionFragment photoFragment = PhotoBookPhotoSelectionFragment.newInstance(false,
                        period, peopleList, null, 0, photos);
                showFragment(photoFragment, "PhotoBookPhotoSelectionFragment");
            }
        }.execute();
    }

    @Override
    public void onSetDateRequested(PhotoBookTravelSelectionFragment fragment) {
        PhotoBookTravelPeriodSettingFragment newFragment = PhotoBookTravelPeriodSettingFragment.newInstance();
        showFragment(newFragment, "PhotoBookTravelPeriodSettingFragment");
    }

    /**
     * A travel period set by hand searches every person, as a chosen travel does, but eventTitle
     * is left as it was, so the title is generated from the period unless an earlier value
     * remains.
     */
    @Override
    public void onPeriodSet(PhotoBookTravelPeriodSettingFragment fragment, PhotoBookPeriod period) {

        // 人物一覧を取得。
        final ArrayList<People> peopleList = PhotoBookOption.getAllPeople(database, getApplicationContext());

        pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(period, peopleList, null, 0) {

            @Override
            void onPhotosReady(ArrayList<Photo> photos) {
                PhotoBookPhotoSelectionFragment photoFragment = PhotoBookPhotoSelectionFragment.newInstance(false,
                        period, peopleList, null, 0, photos);
                showFragment(photoFragment, "PhotoBookPhotoSelectionFragment");
            }
        }.execute();
    }

    /**
     * Finishing before starting the home settings activity means this flow is not resumed on
     * return.
     */
    @Override
    public void confirmSetting() {
        // アクティビティを終了して、マイホーム設定画面を起動する。
        Intent additionalIntent = new Intent(getApplicationContext(), MyHomeActivity.class);
        // finish only marks the activity to close, so startActivity on the next line still runs
        // from this instance.
        finish();
        startActivity(additionalIntent);
    }

    /**
     * The prompt's decline path continues only for pet albums; for other types nothing more
     * happens and the prompt simply closes.
     */
    @Override
    public void declineSetting() {
        // ペットアルバムの場合は、マイホーム未設定のまま写真選択へ進む。

        if (albumType == 3) {
            final ArrayList<Tag> tags = PhotoBookOption.getAllTags(database);
            if (tags.isEmpty()) {
                new ConfirmDialogFragment.Builder().setCancelable(false)
                        .setMessageId(R.string.message_animal_photo_not_exists_for_photo_book)
                        .setPositiveTextId(R.string.ok).build().show(getSupportFragmentManager(),
                                "TAG_DIALOG_NO_PHOTOS");
            } else {
                // As in the type-selection path, every tag is selected before the query.
                PhotoBookOption.selectTags(tags, true);

                // 既存のペットアルバムを検索。
                final List<PhotoAlbumDto> existingAlbums = PhotoAlbumDao.findByAlbumTypeAndDeleteFlag(database,
                        3, 0);

                // The period logic repeats the pet branch of onAlbumTypeSelected: no earlier pet
                // album means a period derived from the photos, otherwise a period built from the
                // last album's end date.
                if (existingAlbums.size() == 0) {
                    // 既存アルバムが無ければ、期間は写真一覧から求める。
                    pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(null, null, tags, 0) {

                        @Override
                        void onPhotosReady(ArrayList<Photo> photos) {

                            PhotoBookPhotoSelectionFragment photoFragment = PhotoBookPhotoSelectionFragment
                                    .newInstance(false, calculatePeriod(photos), null, tags, 0, photos);
                            showFragment(photoFragment, "PhotoBookPhotoSelectionFragment");
                        }

                    }.execute();

                } else {
                    // 既存アルバムがあれば、最後のアルバムの終了日をもとに今日までの期間を設定する。

                    PhotoAlbumDto latestAlbumDto = existingAlbums.get(existingAlbums.size() - 1);
                    PhotoBookPeriod latestAlbumPeriod = new PhotoBookPeriod(latestAlbumDto.startDatetime,
                            latestAlbumDto.endDatetime);

                    // As in onAlbumTypeSelected, the result of c picks between e(1L) applied to
                    // the last album's end date and the value from LocalDate.now().
                    org.threeten.bp.LocalDate latestStartDate = latestAlbumPeriod.getEndDate();
                    org.threeten.bp.LocalDate newStartDate = latestStartDate.isBefore(org.threeten.bp.LocalDate.now())
                            ? latestStartDate.plusDays(1L)
                            : org.threeten.bp.LocalDate.now();

                    final PhotoBookPeriod newPeriod = new PhotoBookPeriod(newStartDate, org.threeten.bp.LocalDate.now());

                    // 写真一覧取得タスク。
                    pendingTask = (PhotoListLoadTask) new PhotoListLoadTask(newPeriod, null, tags, 0) {

                        @Override
                        void onPhotosReady(ArrayList<Photo> photos) {

                            PhotoBookPhotoSelectionFragment fragment = PhotoBookPhotoSelectionFragment.newInstance(false,
                                    newPeriod, null, tags, 0, photos);
                            showFragment(fragment, "PhotoBookPhotoSelectionFragment");
                        }

                    }.execute();
                }
            }
        }
    }

    /**
     * Opens the info dialog for one photo under its own tag.
     */
    @Override
    public void onPhotoInfoRequested(Photo photo) {

        PhotoDetailDialogFragment dialog = PhotoDetailDialogFragment.newInstance(photo);
        dialog.show(getSupportFragmentManager(), "tag_photo_detail_info_dialog");
    }

    /**
     * The user chose to continue below 30 photos; the small-photo check still applies before the
     * detail screen opens.
     */
    @Override
    public void onConfirm(PhotoShortageAlertDialog dialog) {

        final PhotoBookPhotoSelectionFragment photoSelectionFragment = (PhotoBookPhotoSelectionFragment) getSupportFragmentManager()
                .findFragmentByTag("PhotoBookPhotoSelectionFragment");

        // The selection screen is found by tag, so it must still be in the fragment manager when
        // the alert is confirmed.
        if (containsSmallPhoto(photoSelectionFragment.getSelectedPhotos())) {
            new ConfirmDialogFragment.Builder().setCancelable(false).setMessageId(R.string.message_contains_small_size_photo)
                    .setPositiveTextId(R.string.ok).setNegativeTextId(R.string.cancel).build().show(
                            getSupportFragmentManager(), "TAG_DIALOG_CONTAINS_SMALL_PHOTO");
        } else {
            // 編集中ドキュメント画面を表示。
            showDetailFragment(photoSelectionFragment);
        }
    }

    /**
     * A non-null eventTitle wins for every type. Otherwise child and pet titles join a prefix
     * string with the format_from_a_to_b text built from the start and end dates, travel titles
     * append label_travel to the start date text, and custom albums use a fixed string.
     */
    private String buildAlbumTitle(PhotoBookPeriod period) {
        // eventTitle is set by event launches and chosen travels and cleared when a new album is
        // requested.
        if (eventTitle != null) {
            return eventTitle;
        }

        // The cases match the album type values used across this class; any other type throws, so
        // albumType must be set before a title is built.
        switch (albumType) {
            // The start and end dates are each formatted with the "yyyy/M" pattern and placed into
            // format_from_a_to_b.
            case 1: {
                org.threeten.bp.format.DateTimeFormatter formatter = org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy/M");
                String period2 = String.format(getString(
                                R.string.format_from_a_to_b),
                        period.getStartDate().format(formatter),
                        period.getEndDate().format(formatter));
                return getString(R.string.photo_album_title_prefix_child) + " " + period2;
            }
            // Travel titles use only the start date, formatted with its own pattern.
            case 2: {
                org.threeten.bp.format.DateTimeFormatter formatter = org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy年M月");
                return period.getStartDate().format(formatter) + getString(R.string.label_travel);
            }
            case 3: {
                org.threeten.bp.format.DateTimeFormatter formatter = org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy/M");
                String period2 = String.format(getString(
                                R.string.format_from_a_to_b),
                        period.getStartDate().format(formatter),
                        period.getEndDate().format(formatter));
                return getString(R.string.photo_album_title_prefix_pet) + " " + period2;
            }
            // Custom albums get the same title whatever the period.
            case 4: {
                return getString(R.string.photo_album_title_custom);
            }

            // The message includes the value, for example "albumType=0" when no type was stored.
            default:
                throw new IllegalStateException("albumType=" + albumType);
        }
    }

    /**
     * The order screen is popped if it is on top, then the stored album is reloaded by the
     * editor's server id, its print flag set to 1 and its lists cleared on the request DTO, and an
     * update is sent with the editor's current lists. The result callback does nothing, so no UI
     * follows the update.
     */
    @Override
    public void onRetry() {

        // The pop happens before the detail screen lookup so the editor is on top again.
        if ("PhotoBookOrderFragment".equals(fragmentTags.peek())) {
            popFragment();
        }

        // 印刷フラグを立ててアルバムを更新する。
        final PhotoBookDetailFragment fragment = (PhotoBookDetailFragment) getSupportFragmentManager()
                .findFragmentByTag("PhotoBookDetailFragment");
        // getPrevServerId is unboxed without a check, so this path requires an album that has
        // already been saved, as the order flow ensures.
        long albumId = fragment.getPrevServerId();
        PhotoAlbumDto newAlbum = PhotoAlbumDao.findByServerId(database, albumId);
        // Only the print flag changes on the request DTO; clearing the lists means none of them is
        // attached to the request.
        newAlbum.printFlag = 1;
        newAlbum.fileIdList = null;
        newAlbum.faceIdList = null;
        newAlbum.tagList = null;

        // The full current lists go to the task constructor, and its success handler writes them
        // into the local database with the stored album.
        List<PhotoAlbumFileDto> fileDtos = toFileDtos(fragment.getSelectedPhotos());
        List<PhotoAlbumFaceDto> faceDtos = toFaceDtos(fragment.getPeopleList());
        List<PhotoAlbumTagDto> tagDtos = toTagDtos(fragment.getTagList());

        // The empty callback means success, failure and unsynchronized results alike produce no
        // message.
        UpdateAlbumTask task = new UpdateAlbumTask(getApplicationContext(), albumId, newAlbum, fileDtos, faceDtos,
                tagDtos) {

            @Override
            void onUpdateResult(int mResult, Long newPrevServerId) {
            }
        };
        task.execute();
    }

    /**
     * Closes the order screen only when it is on top; otherwise the call does nothing.
     */
    @Override
    public void onClose() {
        // 注文フラグメントが表示中なら閉じる。
        if ("PhotoBookOrderFragment".equals(fragmentTags.peek())) {
            popFragment();
        }
    }

    /**
     * The action bar is hidden while the order page is shown and restored by onOrderDestroyed.
     */
    @Override
    public void onPageReady() {
        // アクションバーを隠す。
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    /**
     * Undoes onPageReady once the order screen goes away.
     */
    @Override
    public void onOrderDestroyed() {
        // アクションバーを再表示する。
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.show();

    }

    /**
     * The string is parsed as a URI and opened with ACTION_VIEW, so a "tel:" URI hands the number
     * to a dialer.
     */
    @Override
    public void dialPhone(String phoneNumber) {
        // 渡された URI を開く。
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(phoneNumber));
        startActivity(intent);
    }

    /**
     * Only the small-photo dialog has an action here; the no-photos dialogs use only an OK button
     * and fall through.
     */
    @Override
    public void onButtonClicked(ConfirmDialogFragment dialog, @Nullable Integer which) {

        String tag = dialog.getTag();
        if ("TAG_DIALOG_CONTAINS_SMALL_PHOTO".equals(tag)) {

            // which is nullable, so it is checked first; only the positive button continues, and
            // cancel leaves the selection screen open.
            if (null != which && which == DialogInterface.BUTTON_POSITIVE) {
                // 小さな写真を含んだまま、編集中ドキュメント画面に進む。
                PhotoBookPhotoSelectionFragment photoSelectionFragment = (PhotoBookPhotoSelectionFragment) getSupportFragmentManager()
                        .findFragmentByTag("PhotoBookPhotoSelectionFragment");
                showDetailFragment(photoSelectionFragment);
            }
        }
    }

    /**
     * Moves the result of photo selection into a detail screen: a selection screen opened from the
     * detail screen writes period, people, tags, baby flag, photos, cover and a rebuilt title back
     * into it and pops, while any other selection screen opens a new, unsaved detail screen.
     */
    private void showDetailFragment(PhotoBookPhotoSelectionFragment photoSelectionFragment) {

        // 写真選択画面の内容をもとに、編集中ドキュメント画面を更新または生成する。
        PhotoBookPeriod selectedPeriod = photoSelectionFragment.getPeriod();
        ArrayList<People> selectedPeople = photoSelectionFragment.getPeople();
        ArrayList<Tag> selectedTags = photoSelectionFragment.getTags();
        int babyFlag = photoSelectionFragment.getBabyFlag();
        ArrayList<Photo> photos = photoSelectionFragment.getPhotos();
        // The first selected photo becomes the cover, so at least one photo must be selected; an
        // empty selection makes get(0) throw.
        Photo frontPhoto = photoSelectionFragment.getSelectedPhotos().get(0);
        // The title is rebuilt from the selected period, so returning from a re-selection replaces
        // the title in the editor with the generated one.
        String selectedTitle = buildAlbumTitle(selectedPeriod);

        // 編集中ドキュメント画面から来た場合は内容を反映して戻り、そうでなければ新規に表示する。
        if (photoSelectionFragment.isFromDetail()) {
            // The existing editor is updated in place, so its server id stays and a later save
            // updates the same album.
            PhotoBookDetailFragment detailFragment = (PhotoBookDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag("PhotoBookDetailFragment");
            detailFragment.setPeriod(selectedPeriod);
            detailFragment.setPeopleList(selectedPeople);
            detailFragment.setTagList(selectedTags);
            detailFragment.setBabyFlag(babyFlag);
            detailFragment.setPhotoList(photos);
            detailFragment.setFrontPhoto(frontPhoto);
            detailFragment.setTitle2(selectedTitle);
            popFragment();
        } else {
            // A null server id and print flag 0 mark a new album, so its first save goes through
            // CreateAlbumTask.
            PhotoBookDetailFragment detailFragment = PhotoBookDetailFragment.newInstance(null, selectedPeriod,
                    selectedPeople, selectedTags, babyFlag, photos, frontPhoto, selectedTitle, 0);

            showFragment(detailFragment, "PhotoBookDetailFragment");
        }
    }

    /**
     * An empty list gives a one-day period at the current time. Otherwise the start is the
     * production date of the last photo and the end that of the first, so the period runs forward
     * only when the list is ordered newest first.
     */
    private PhotoBookPeriod calculatePeriod(List<Photo> photos) {
        PhotoBookPeriod newPeriod;
        // With no photos there is no date to use, so the current time is both start and end.
        if (photos.size() == 0) {
            // 写真が無ければ、今日だけの期間にする。
            long today = System.currentTimeMillis();
            newPeriod = new PhotoBookPeriod(today, today);
        } else {
            // 末尾の写真の日付を始点、先頭の写真の日付を終点とする。
            long period1 = photos.get(photos.size() - 1).productionDate;
            // The first element supplies the end of the period; a one-photo list gives a period
            // whose start and end are the same.
            long period2 = photos.get(0).productionDate;
            // The two values go into the constructor unchanged, without being swapped or compared.
            newPeriod = new PhotoBookPeriod(period1, period2);
        }
        return newPeriod;
    }

    /**
     * Reads every travel notification row into Travel objects, converting each int date the same
     * way onCreate does for event extras.
     */
    private ArrayList<Travel> loadTravels() {

        // Only rows with photo_book_type 2 are read, ordered by end_date descending, and only
        // three columns are fetched, so the getters below use indexes 0, 1 and 2.
        final Cursor cursor = database.query("photo_book_notification",
                new String[] {"event_title", "start_date", "end_date"}, "photo_book_type=2", null, null, null,
                "end_date desc");
        // The cursor is closed in finally, so a failure while parsing a row still releases it.
        try {
            final ArrayList<Travel> travels = new ArrayList<Travel>(cursor.getCount());
            while (cursor.moveToNext()) {
                String eventTitle = cursor.getString(0);
                int startDateAsInt = cursor.getInt(1);
                int endDateAsInt = cursor.getInt(2);
                travels.add(new Travel(eventTitle,
                        new PhotoBookPeriod(DateUtils2.parseDateTime(Integer.toString(startDateAsInt)),
                                DateUtils2.parseDateTime(Integer.toString(endDateAsInt)))));
            }
            return travels;
        } finally {
            cursor.close();
        }
    }

    /**
     * 1MB未満の写真が含まれるか調べる。
     */
    private boolean containsSmallPhoto(List<Photo> photos) {
        for (Photo photo : photos) {
            if (photo.fileSize < 1048576L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every screen change goes through here so that the tag stack grows by one with each back
     * stack entry; addToBackStack(null) adds no name, so entries are told apart only through
     * fragmentTags.
     */
    private void showFragment(Fragment fragment, String tag) {

        // フラグメントを置き換えてバックスタックに追加し、タグを記録する。
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag).addToBackStack(null)
                .commit();
        // The tag is pushed right away even though commit runs later, so fragmentTags.peek already
        // names the new screen when the method returns.
        fragmentTags.push(tag);
    }

    /**
     * popBackStackImmediate pops the entry right away, and the matching tag is popped next so both
     * stacks keep the same depth.
     */
    final void popFragment() {
        getSupportFragmentManager().popBackStackImmediate();
        fragmentTags.pop();
    }

    /**
     * Pops every entry and empties the tag stack; after this the next showFragment becomes the
     * bottom screen, whose back press finishes the activity.
     */
    final void clearFragments() {
        // A null name with POP_BACK_STACK_INCLUSIVE removes all entries up to and including the
        // first.
        getSupportFragmentManager().popBackStackImmediate(null, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
        fragmentTags.clear();
    }

    /** 注文フラグメントに渡す文字列をバックグラウンドで取得するタスク。 */
    abstract class FetchUrlTask extends AsyncTask<Void, Void, String> {

        /** プログレスダイアログ。 */
        private ProgressDialogFragment progressDialog;

        /**
         * The progress dialog is created with the task so onPreExecute and the result handler work
         * on the same instance.
         */
        FetchUrlTask() {
            progressDialog = ProgressDialogFragment.newInstance();
        }

        @Override
        protected void onPreExecute() {
            // プログレスダイアログ表示。
            progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
        }

        @Override
        protected String doInBackground(Void... params) {

            return fetchUrl(params);
        }

        /**
         * Runs on the background thread and returns the JS3 device id when one exists, otherwise
         * the manage device id, so the order screen receives a device id, not an address. A
         * ProviderException gives null, which handleFetchedUrl drops.
         */
        protected String fetchUrl(Void... params) {
            try {
                final JsbvClient.DeviceIds ids = JsbvClient.resolveDeviceIds(getApplicationContext());
                // hasJs3DeviceId decides which id is returned; the manage id is returned without
                // its own check.
                return ids.hasJs3DeviceId() ? ids.js3DeviceId : ids.manageDeviceId;
            } catch (DeviceInfoProvider.ProviderException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {

            handleFetchedUrl(url);
        }

        /**
         * The dialog is closed with dismissAllowingStateLoss, so a result that arrives after the
         * activity saved its state does not throw.
         */
        protected void handleFetchedUrl(String url) {
            // プログレスダイアログ非表示。
            progressDialog.dismissAllowingStateLoss();

            // TextUtils.isEmpty treats null and "" alike, so both the error case and an empty id
            // stop here without a message.
            if (!TextUtils.isEmpty(url)) {
                onUrlFetched(url);
            }
        }

        abstract void onUrlFetched(String url);
    }

    /** 写真一覧をバックグラウンドで問い合わせるタスク。 */
    abstract class PhotoListLoadTask extends AsyncTask<Void, Void, ArrayList<Photo>> {

        /** プログレスダイアログ。 */
        private ProgressDialogFragment progressDialog;

        /** 問い合わせ条件の期間。 */
        private final PhotoBookPeriod searchPeriod;

        /** 問い合わせ条件の人物。 */
        private final ArrayList<People> searchPeople;

        /** 問い合わせ条件のタグ。 */
        private final ArrayList<Tag> searchTags;

        /** 問い合わせ条件の赤ん坊フラグ。 */
        private final int searchBabyFlag;

        /**
         * Any of the four conditions can be null or 0: null period, people or tags are passed on
         * to PhotoListModel.queryPhotos as they are, and the callers here use that for "no period"
         * searches.
         */
        public PhotoListLoadTask(PhotoBookPeriod searchPeriod, ArrayList<People> searchPeople, ArrayList<Tag> searchTags,
                int searchBabyFlag) {

            this.searchPeriod = searchPeriod;
            this.searchPeople = searchPeople;
            this.searchTags = searchTags;
            this.searchBabyFlag = searchBabyFlag;
            progressDialog = ProgressDialogFragment.newInstance();
        }

        @Override
        protected void onPreExecute() {
            // プログレスダイアログ表示。
            progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
        }

        @Override
        protected ArrayList<Photo> doInBackground(Void... params) {

            return loadPhotos(params);
        }

        /**
         * The query runs off the UI thread; the result is delivered through onPostExecute to
         * onPhotosLoaded.
         */
        protected ArrayList<Photo> loadPhotos(Void... params) {
            return PhotoListModel.queryPhotos(getApplicationContext(), searchPeriod, searchPeople, searchTags,
                    searchBabyFlag);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {

            onPhotosLoaded(result);
        }

        /**
         * Runs on the UI thread; the pending reference is cleared and the dialog closed before the
         * subclass callback, so a callback that starts a new task can store it in pendingTask.
         */
        protected void onPhotosLoaded(ArrayList<Photo> photos) {

            // Clearing here drops the reference to the finished task even though it may be a newer
            // one started in the meantime.
            pendingTask = null;

            // プログレスダイアログ非表示。
            progressDialog.dismissAllowingStateLoss();

            onPhotosReady(photos);
        }

        @UiThread
        abstract void onPhotosReady(ArrayList<Photo> photos);
    }

    /** アルバム削除をバックグラウンドで行うタスク。 */
    private class DeleteAlbumTask extends PhotoAlbumWriter.AlbumSyncTask {

        /** プログレスダイアログ。 */
        private ProgressDialogFragment progressDialog;

        protected DeleteAlbumTask(Context context, long albumId) {
            super(context, albumId, database);
            progressDialog = ProgressDialogFragment.newInstance();
        }

        @Override
        protected void onPreExecute() {
            // プログレスダイアログ表示。
            progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
        }

        @Override
        protected void onPostExecute(Integer result) {

            handleDeleteResult(result);
        }

        /**
         * Result 0 removes the album locally and from the list screen, result 1 starts the
         * unsynchronized-error task, and any other value shows the delete-failure toast. albumId
         * is the field inherited from AlbumSyncTask.
         */
        protected void handleDeleteResult(Integer result) {

            // プログレスダイアログ非表示。
            progressDialog.dismissAllowingStateLoss();

            // result is an Integer, so a null result would fail when the switch unboxes it.
            switch (result) {

                // The local row is deleted first, so the following countActive call already leaves
                // this album out.
                case 0:
                    // ローカルDBから当アルバムを削除。
                    PhotoAlbumWriter.deleteAlbum(database, albumId);

                    // アルバム一覧からも削除。
                    PhotoBookListFragment photoBookListFragment = (PhotoBookListFragment) getSupportFragmentManager()
                            .findFragmentByTag("PhotoBookListFragment");

                    // The list screen is found by tag and must be present, since deletion is
                    // requested from it.
                    photoBookListFragment.removeAlbum(albumId);

                    // アルバムが無くなったら、チュートリアル画面を表示。
                    if (0 == PhotoAlbumDao.countActive(database, 0)) {

                        // When the last album is gone, the list screen is popped and the tutorial
                        // takes its place, keeping the tag stack matched.
                        popFragment();

                        PhotoBookTutorialFragment fragment = PhotoBookTutorialFragment.newInstance();
                        showFragment(fragment, "PhotoBookTutorialFragment");
                    }
                    break;

                // Same handling as the unsynchronized result of create and update: a separate task
                // shows the error after its own work.
                case 1:

                    // 未同期エラーの処理を、プログレスダイアログ付きバックグラウンドタスクで行う。
                    UnsynchronizedErrorTask errorTask = new UnsynchronizedErrorTask(getApplicationContext(), database);
                    errorTask.execute();

                    break;

                default:
                    Toast.makeText(getApplicationContext(), R.string.message_failed_to_delete_photo_album,
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 未同期エラー時の処理を行い、エラーメッセージを表示するタスク。 */
    class UnsynchronizedErrorTask extends PhotoAlbumWriter.AlbumSaveAllTask {

        /** プログレスダイアログ。 */
        private ProgressDialogFragment progressDialog;

        /**
         * The progress dialog is made in the constructor so the same instance is shown and
         * dismissed.
         */
        protected UnsynchronizedErrorTask(Context context, SQLiteDatabase database) {
            super(context, database);
            progressDialog = ProgressDialogFragment.newInstance();
        }

        @Override
        protected void onPreExecute() {
            // プログレスダイアログ表示。
            progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
        }

        @Override
        protected void onPostExecute(Void result) {
            onSyncFailed(result);
        }

        /**
         * The toast is shown after the work of AlbumSaveAllTask has finished, whatever that work
         * produced, since the result is Void.
         */
        protected void onSyncFailed(Void result) {
            // プログレスダイアログ非表示。
            progressDialog.dismissAllowingStateLoss();

            Toast.makeText(getApplicationContext(), R.string.message_unsynchronized_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * アルバムの作成を要求し、成功したらローカルDBに保存するタスク。
     */
    abstract class CreateAlbumTask extends PhotoAlbumWriter.AlbumBoundsTask {

        /** プログレスダイアログ。 */
        private ProgressDialogFragment progressDialog;

        /**
         * The DTO goes to AlbumBoundsTask, and the result handler saves it as the inherited album
         * field after a successful create.
         */
        protected CreateAlbumTask(Context context, PhotoAlbumDto mAlbum) {
            super(context, mAlbum);
            progressDialog = ProgressDialogFragment.newInstance();
        }

        @Override
        protected void onPreExecute() {
            // プログレスダイアログ表示。
            progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
        }

        @Override
        protected void onPostExecute(Pair<Long, Long> result) {
            handleCreateResult(result);
        }

        /**
         * A null first value in the result pair marks failure; otherwise the pair holds the new
         * server id and a sync time, and both go to saveAlbum before the callback runs.
         */
        protected void handleCreateResult(Pair<Long, Long> result) {
            // プログレスダイアログ非表示。
            progressDialog.dismissAllowingStateLoss();

            final Long newServerId = result.first;
            final Long newSyncTime = result.second;

            // A null server id skips the local save entirely, so a failed create leaves no local
            // row.
            if (newServerId == null) {
                // 作成に失敗。
                onCreateResult(false, null);
            } else {
                // 返されたサーバーIDでローカルDBに保存。
                PhotoAlbumWriter.saveAlbum(database, newServerId, album, newSyncTime);
                onCreateResult(true, newServerId);
            }
        }

        /**
         * アルバム作成結果。成功時は newPrevServerId に作成されたアルバムのIDが渡される。
         */
        abstract void onCreateResult(boolean result, Long newPrevServerId);
    }

    /**
     * アルバムの更新を要求し、成功したらローカルDBを更新するタスク。
     */
    abstract class UpdateAlbumTask extends PhotoAlbumWriter.AlbumPushTask {

        /** プログレスダイアログ。 */
        private ProgressDialogFragment progressDialog;

        /**
         * The full file, face and tag lists go to AlbumPushTask together with the request DTO,
         * which may carry only the changed lists.
         */
        protected UpdateAlbumTask(Context context, long albumServerId, PhotoAlbumDto newServerAlbum,
                List<PhotoAlbumFileDto> newFileIdList, List<PhotoAlbumFaceDto> newFaceIdList,
                List<PhotoAlbumTagDto> newTagList) {
            super(context, albumServerId, newServerAlbum, newFileIdList, newFaceIdList, newTagList, database);
            progressDialog = ProgressDialogFragment.newInstance();
        }

        @Override
        protected void onPreExecute() {
            // プログレスダイアログ表示。
            progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
        }

        @Override
        protected void onPostExecute(Pair<Integer, Long> mResult) {
            handleUpdateResult(mResult);
        }

        /**
         * Final, so every subclass gets the same dialog closing and local update before its own
         * onUpdateResult.
         */
        protected final void handleUpdateResult(Pair<Integer, Long> mResult) {

            // プログレスダイアログ非表示。
            progressDialog.dismissAllowingStateLoss();

            // Unboxing the first value means the result pair must hold a non-null code; 0 is the
            // only value that updates the local database.
            final int result = mResult.first;
            final Long newPrevServerId = mResult.second;

            // 成功時に、ローカルDBを更新。
            if (result == 0) {
                // The inherited full lists replace whatever lists the request DTO carried, so the
                // local update stores complete lists even when only changed ones were sent.
                album.fileIdList = fileList;
                album.faceIdList = faceList;
                album.tagList = tagList;
                PhotoAlbumWriter.updateAlbum(database, albumId, album, newPrevServerId);
            }

            // The callback runs for every result, after the local update on success, so subclasses
            // see the local database already updated.
            onUpdateResult(result, newPrevServerId);
        }

        /**
         * アルバム更新結果。
         */
        abstract void onUpdateResult(int result, Long newPrevServerId);
    }
}
