/*
 * Shows and edits a weekly timetable of morning and afternoon lessons for one weekday at a time,
 * loading it from and saving it to a socket server. The whole week lives in the shared `courses`
 * list. getCourse finds a day's entry by its weekday string, and both adapters read the current
 * `weekday` through it on every count and every bind. The first press of the title-bar button
 * enters edit mode, where setEditing pads each half-day to four rows. The second press strips
 * blank rows with cleanCourses, serializes the list with Gson and sends it. onReceive replaces the
 * list on a timetable response and leaves edit mode on an update response whose deviceId is 1. The
 * arrow buttons and today's date choose the day shown, and footers appear when a half-day has no
 * rows outside edit mode.
 */
package com.evletix.italk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.Course;
import com.evletix.italk.data.Course.Lesson;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Registers itself with SocketManager in onCreate and unregisters in onDestroy; onReceive is the
 * callback through which both the timetable load and the save result arrive.
 */
public class MyCourseActivity extends BaseActivity implements SocketListener {
    public static final String TAG = MyCourseActivity.class.getSimpleName();

    private Context context;

    /* 日期控制控件 */
    private TextView weekdayText;
    private ImageButton lastWeekdayButton;
    private ImageButton nextWeekdayButton;

    /* 脚注控件控件 */
    private View morningFooterView;
    private View afternoonFooterView;
    private FrameLayout morningFooterContainer;
    private FrameLayout afternoonFooterContainer;

    /**
     * Row index that MorningAdapter focuses while morningFocusMode is 2; a delete sets it to the
     * first blank row, or to the last row when none is blank.
     */
    private int morningFocusIndex;

    private int afternoonFocusIndex;

    /**
     * Day being shown, kept in 1..7 with 1 for Monday, matching the Monday-first name table in
     * setWeekday; only setWeekday changes it, and it rejects values outside that range.
     */
    int weekday = 1;

    /**
     * Chooses between EditText and TextView rows in both adapters; updateListHeights and
     * updateFooterVisibility also read it, so it must be set before they run.
     */
    boolean editing = false;
    /**
     * Set to true by either text watcher whenever the typed text held one of the stripped
     * characters; nothing in this class sets it back to false.
     */
    private boolean hasStrippedText = false;
    /**
     * Picks the branch the edit button takes: false means the next press enters edit mode, true
     * means it saves; only an update response with deviceId 1 sets it back to false.
     */
    public boolean saveRequested = false;

    /**
     * One Course per weekday string; the first match wins in getCourse, and cleanCourses drops
     * later duplicates. It may be null until getCourse or the save handler creates it, and a
     * timetable response replaces it outright.
     */
    public ArrayList<Course> courses;

    /**
     * JSON of the cleaned list as last sent by the save branch of the edit button.
     */
    public String uploadJson;

    private String weekdayKey;

    private LayoutInflater inflater;

    private ListView morningList;
    private ListView afternoonList;

    TextView editButtonText;

    MorningAdapter morningAdapter;
    AfternoonAdapter afternoonAdapter;

    private Animation leftInAnimation;
    private Animation rightInAnimation;

    /**
     * Snapshot of the list as JSON, taken at the end of initCourses.
     */
    public String timetableJson;
    public boolean unusedFlag = false;
    /**
     * Focus rule for rows on bind: 0 focuses nothing, 1 focuses the last row (set after an add),
     * and 2 focuses the stored index (set after a delete); setEditing resets both modes to 0.
     */
    int morningFocusMode;
    int afternoonFocusMode;

    /**
     * Read from the "watch_userid" extra in onCreate, with 0 when the extra or the intent is
     * missing; sent with userId in the pair request and the save request.
     */
    Integer watchUserId;
    Integer userId;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if they are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_mycourse);

        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra returns the given default 0 when the extra is absent.
            watchUserId = intent.getIntExtra("watch_userid", 0);
        } else {
            watchUserId = 0;
        }

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.watch_course);

        // The text view inside this title-bar view is the single edit/save toggle; its label
        // switches between R.string.save and R.string.edit.
        View rightButton = titleBar.addRightView(R.layout.layout_btn_text);
        editButtonText = (TextView) rightButton.findViewById(R.id.btn_text);


        morningList = (ListView) findViewById(R.id.lv_course_morning);
        afternoonList = (ListView) findViewById(R.id.lv_course_afternoon);

        morningAdapter = new MorningAdapter();
        afternoonAdapter = new AfternoonAdapter();

        weekdayText = (TextView) findViewById(R.id.txt_weekday);
        lastWeekdayButton = (ImageButton) findViewById(R.id.btn_last_weekday);
        nextWeekdayButton = (ImageButton) findViewById(R.id.btn_next_weekday);

        inflater = getLayoutInflater();

        // Each list needs its own footer instance, because a view can have only one parent.
        morningFooterView = inflater.inflate(R.layout.footview_course, null);
        afternoonFooterView = inflater.inflate(R.layout.footview_course, null);

        // updateFooterVisibility toggles only the inner footer view, so this container stays
        // registered as the list footer while its content is hidden.
        morningFooterContainer = new FrameLayout(context);
        morningFooterContainer.addView(morningFooterView, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        afternoonFooterContainer = new FrameLayout(context);
        afternoonFooterContainer.addView(afternoonFooterView, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Footers are added before setAdapter because older Android versions refuse addFooterView
        // once an adapter is set.
        morningList.addFooterView(morningFooterContainer);
        afternoonList.addFooterView(afternoonFooterContainer);

        morningList.setAdapter(morningAdapter);
        afternoonList.setAdapter(afternoonAdapter);

        leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.listitem_left_in);
        rightInAnimation = AnimationUtils.loadAnimation(context, R.anim.listitem_right_in);

        // Overrides the durations from the animation resources; these two Animation objects are
        // shared by every row of both lists.
        leftInAnimation.setDuration(500);
        rightInAnimation.setDuration(500);

        // First press enters edit mode. Second press cleans and uploads the list, but editing
        // stays true until onReceive gets an update response with deviceId 1.
        editButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "点击");
                // saveRequested is set after the label changes, and setEditing then pads each day
                // to four rows in each half so the user has blank rows to fill.
                if (!saveRequested) {
                    editing = true;
                    editButtonText.setText(getResources().getString(R.string.save));
                    saveRequested = true;
                    setEditing(editing);
                    updateListHeights();
                    morningAdapter.notifyDataSetChanged();
                    afternoonAdapter.notifyDataSetChanged();
                } else {
                    // cleanCourses iterates the list, so it must not be null; an empty list
                    // serializes as an empty JSON array.
                    if (courses == null) {
                        courses = new ArrayList<Course>();
                    }
                    // Drops blank rows before upload; for example, a morning of ["A", "", "", ""]
                    // leaves only ["A"], and a day with no named lessons is removed entirely.
                    cleanCourses(courses);
                    // Heights are recomputed before notifying, since the lists have fixed heights
                    // of 36 dp per row and would otherwise keep the padded size.
                    updateListHeights();
                    morningAdapter.notifyDataSetChanged();
                    afternoonAdapter.notifyDataSetChanged();

                    Gson gson = new Gson();
                    uploadJson = gson.toJson(courses);

                    LogUtil.log("italk", "uploadCourse:" + uploadJson);

                    // The progress dialog opens only when the send reports success, and onReceive
                    // hides it when the update response arrives; userId must be non-null here, or
                    // unboxing throws.
                    if (SocketSender.sendNamedStatus(userId.intValue(), watchUserId.intValue(), uploadJson)) {
                        showProgressDialog();
                    }
                }
                // While editing stays true this hides both footers.
                updateFooterVisibility();
            }
        });

        lastWeekdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back with wraparound: weekday 1 gives (0+6)%7+1 = 7, and weekday 5 gives
                // (4+6)%7+1 = 4.
                setWeekday((weekday - 1 + 6) % 7 + 1);
            }
        });

        nextWeekdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward with wraparound: weekday 7 gives (6+1)%7+1 = 1, and weekday 3
                // gives (2+1)%7+1 = 4.
                setWeekday((weekday - 1 + 1) % 7 + 1);
            }
        });

        findViewById(R.id.add_morning_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Course.Lesson lesson = new Course.Lesson();
                // A new entry for the day is appended only when StringUtil.isEmpty accepts the
                // found entry's weekday. The next getCourse call must then find a stored entry,
                // because a list set on getCourse's unstored fallback object would be lost.
                if (getCourse(weekday).getMorning() == null) {
                    if (StringUtil.isEmpty(getCourse(weekday).getWeekday())) {
                        Course course = new Course();
                        course.setWeekday(Integer.toString(weekday));
                        courses.add(course);
                    }
                    getCourse(weekday).setMorning(new ArrayList<Course.Lesson>());
                }
                getCourse(weekday).getMorning().add(lesson);
                // Makes MorningAdapter.getView focus the last row, which is the lesson just
                // appended.
                morningFocusMode = 1;
                // The list height is fixed by updateListHeights, so it must grow by one row before
                // notifying, or the new row would not be visible.
                updateListHeights();
                morningAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.add_afternoon_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Course.Lesson lesson = new Course.Lesson();
                // Same lookup-or-append rule as the morning add handler, applied to the afternoon
                // list.
                if (getCourse(weekday).getAfternoon() == null) {
                    if (StringUtil.isEmpty(getCourse(weekday).getWeekday())) {
                        Course course = new Course();
                        course.setWeekday(Integer.toString(weekday));
                        courses.add(course);
                    }
                    getCourse(weekday).setAfternoon(new ArrayList<Course.Lesson>());
                }
                getCourse(weekday).getAfternoon().add(lesson);
                afternoonFocusMode = 1;
                updateListHeights();
                afternoonAdapter.notifyDataSetChanged();
            }
        });

        // Read before the pair request below; the save handler also relies on this value being
        // set.
        userId = UserSession.getInstance().userId;
        weekdayKey = "0";

        // The listener is added before sendPairRequest, so the timetable response to that request
        // reaches onReceive.
        SocketManager.getInstance().addListener(this);

        // courses is still null here, so getCourse creates the list and all seven days get empty
        // entries; a later timetable response replaces them.
        initCourses();
        // The progress dialog opens only when the request was sent, and onReceive hides it on the
        // timetable list response.
        if (SocketSender.sendPairRequest(userId, watchUserId)) {
            this.showProgressDialog();
        }

        Calendar calendar = Calendar.getInstance();
        Date date = new Date(System.currentTimeMillis());
        calendar.setTime(date);

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; this maps it to Monday =
        // 1. Sunday gives (0+6)%7+1 = 7, Monday gives (1+6)%7+1 = 1, and Wednesday gives (3+6)%7+1
        // = 3.
        setWeekday((calendar.get(Calendar.DAY_OF_WEEK) - 1 + 6) % 7 + 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {

        // Unregisters before the activity is torn down, so socket messages stop reaching views
        // that are being destroyed.
        SocketManager.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
        // Messages whose code is nonzero are ignored, and so is any opName other than the two
        // below; in those cases the progress dialog stays open.
        if (message.code == 0) {
            if (message.opName.equals("italk.rsp_timetable_list")) {

                this.hideProgressDialog();

                ITalkNetBaseStruct.TimetableListRsp res = (ITalkNetBaseStruct.TimetableListRsp)
                        message;
                // res.courses may be null: getCount then reports 0, and the next getCourse call
                // creates an empty list.
                courses = res.courses;

                updateListHeights();
                morningAdapter.notifyDataSetChanged();
                afternoonAdapter.notifyDataSetChanged();
                updateFooterVisibility();
            }

            if (message.opName.equals("italk.rsp_update_daytimetable")) {
                this.hideProgressDialog();
                ITalkNetBaseStruct.DayTimetableInfo info = (ITalkNetBaseStruct.DayTimetableInfo)
                        message;
                // Only deviceId 1 leaves edit mode. Any other value keeps editing and
                // saveRequested true, so the next button press uploads again.
                if (info.deviceId == 1) {
                    editButtonText.setText(R.string.edit);
                    editing = false;
                    //重置save请求标记
                    saveRequested = false;
                    // setEditing(false) runs cleanCourses once more and resets both focus modes
                    // before the lists rebind.
                    setEditing(editing);
                    updateFooterVisibility();
                }
            }
        }
    }

    /**
     * Sizes each list to show all its rows without scrolling, at 36 dp per row, converted to
     * pixels by DensityUtil.dpToPx. For example, 4 lessons give 144 dp. Zero lessons outside edit
     * mode give 36 dp, leaving room for the footer, while zero lessons in edit mode give a height
     * of 0.
     */
    final void updateListHeights() {
        final int dpHeight = 36;

        if (morningList != null && morningAdapter != null) {
            int listItemCount = morningAdapter.getCount();

            // Reserves one row height for the visible footer; updateFooterVisibility shows the
            // footer under this same condition of zero rows and not editing.
            if(morningList.getFooterViewsCount()>0 && listItemCount ==0 &&!editing){
                listItemCount++;
            }

            ViewGroup.LayoutParams lp = morningList.getLayoutParams();
            lp.height = DensityUtil.dpToPx(context, dpHeight * listItemCount);
            morningList.setLayoutParams(lp);
        }

        if (afternoonList != null && afternoonAdapter != null) {
            int listItemCount = afternoonAdapter.getCount();

            if(afternoonList.getFooterViewsCount()>0 && listItemCount ==0 && !editing){
                listItemCount++;
            }

            ViewGroup.LayoutParams lp = afternoonList.getLayoutParams();
            lp.height = DensityUtil.dpToPx(context, dpHeight * listItemCount);
            afternoonList.setLayoutParams(lp);
        }
    }

    /**
     * getCount is never negative, so the two branches cover every count. Footers show only outside
     * edit mode, and only for a half-day with no rows.
     */
    final void updateFooterVisibility() {
        if (!editing) {
            if (morningAdapter.getCount() == 0) {
                morningFooterView.setVisibility(View.VISIBLE);
            } else if (morningAdapter.getCount() > 0) {
                morningFooterView.setVisibility(View.GONE);
            }

            if (afternoonAdapter.getCount() == 0) {
                afternoonFooterView.setVisibility(View.VISIBLE);
            } else if (afternoonAdapter.getCount() > 0) {
                afternoonFooterView.setVisibility(View.GONE);
            }
        } else {
            morningFooterView.setVisibility(View.GONE);
            afternoonFooterView.setVisibility(View.GONE);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        TextView courseNumberText;
        EditText lessonEdit;
        TextView lessonText;
        ImageView chooseButton;
    }

    /**
     * Reads the morning list of the current weekday on every call, so after weekday changes,
     * notifyDataSetChanged alone is enough to show the new day.
     */
    final class MorningAdapter extends BaseAdapter {

        /**
         * One flag per adapter, shared by all its rows. getView sets it to true around its own
         * setText so the watcher does not write the bound value back; outside getView it is false,
         * so user edits and chooser picks are stored.
         */
        private boolean suppressWatcher = true;

        @Override
        public int getCount() {
            // The count is 0 when courses is null or the day has no morning list; getCourse is
            // called only after the null check on courses.
            int count = 0;

            if (courses != null) {
                if (getCourse(weekday).getMorning() != null) {
                    count = getCourse(weekday).getMorning().size();
                } else {
                    count = 0;
                }
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Only valid for positions below getCount, which requires a non-null morning list for
            // the current weekday.
            return getCourse(weekday).getMorning().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertview, ViewGroup parent) {

            final ViewHolder holder;

            // A new row gets one text watcher for its lifetime. Recycled rows keep that watcher,
            // and the position tag refreshed on each bind tells the watcher which lesson to
            // update.
            if (convertview == null) {
                holder = new ViewHolder();

                convertview = View.inflate(context,
                        R.layout.listitem_course2, null);
                holder.courseNumberText = (TextView) convertview
                        .findViewById(R.id.txt_course_num);
                holder.lessonEdit = (EditText) convertview
                        .findViewById(R.id.et_lesson);
                holder.lessonText = (TextView) convertview
                        .findViewById(R.id.txt_lesson);
                holder.chooseButton = (ImageView) convertview
                        .findViewById(R.id.iv_choose_lesson);
                holder.lessonEdit.setSelected(true);
                holder.lessonEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // do nothing.
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // do nothing.
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // 剥离引号、斜杠、反斜杠和控制字符。
                        StringBuilder sBuilder = new StringBuilder();
                        String str = holder.lessonEdit.getText().toString();
                        for (int index = 0; index < str.length(); index++) {
                            char c = str.toCharArray()[index];
                            switch (c) {
                                case '\'':
                                case '"':
                                case '\\':
                                case '/':
                                case '\b':
                                case '\f':
                                case '\n':
                                case '\r':
                                case '\t':
                                    hasStrippedText = true;
                                    break;
                                default:
                                    sBuilder.append(c);
                                    break;
                            }
                        }

                        final String targetString = sBuilder.toString();
                        // The tag always holds the row's current position, because getView sets it
                        // before calling setText.
                        final int modifyIndex = (Integer) holder.lessonEdit.getTag();


                        Course targetCourse = getCourse(weekday);

                        // The bounds check skips writes whose tagged position is no longer in the
                        // list, for example after a delete shortened it.
                        if (!suppressWatcher && targetCourse != null) {
                            ArrayList<Lesson> morningLessons = targetCourse.getMorning();
                            if (morningLessons != null && modifyIndex < morningLessons.size()) {
                                morningLessons.get(modifyIndex).setLesson(targetString);
                            }
                        }
                    }
                });
                holder.lessonEdit.setTag(position);
                convertview.setTag(holder);
            } else {
                holder = (ViewHolder) convertview.getTag();
            }

            holder.lessonEdit.setTag(position);
            // Even rows slide in from the left and odd rows from the right, using the shared
            // animations.
            if (position % 2 == 0) {
                convertview.setAnimation(leftInAnimation);
            } else {
                convertview.setAnimation(rightInAnimation);
            }
            // Row label: the R.string.di text, then the 1-based row number, then the R.string.jie
            // text; position 2 puts "3" between them.
            String s = getResources().getString(R.string.di) + (position + 1) + getResources().getString(R.string.jie);

            holder.courseNumberText.setText(s);

            ArrayList<Lesson> lessons = getCourse(weekday).getMorning();
            // setText fires afterTextChanged synchronously, so the flag must be true during the
            // call and false again right after it.
            suppressWatcher = true;
            holder.lessonEdit.setText(lessons.get(position).getLesson());
            suppressWatcher = false;
            // Both views get the lesson text; the editing branch below decides which of the two is
            // visible.
            holder.lessonText.setText(lessons.get(position).getLesson());

            if (editing) {
                holder.lessonEdit.setVisibility(View.VISIBLE);
                holder.lessonText.setVisibility(View.GONE);
                holder.chooseButton.setVisibility(View.VISIBLE);
            } else {
                holder.lessonEdit.setVisibility(View.GONE);
                holder.lessonText.setVisibility(View.VISIBLE);
                holder.chooseButton.setVisibility(View.GONE);
                holder.lessonText.setSelected(true);
            }

            // Mode 1 focuses the newest row and mode 2 focuses the stored index; an index of -1,
            // left after the last row is deleted, matches no row.
            if (morningFocusMode == 1 && position == getCourse(weekday).getMorning().size() - 1) {
                holder.lessonEdit.requestFocus();
            } else if (morningFocusMode == 2 && position == morningFocusIndex) {
                holder.lessonEdit.requestFocus();
            }

            // The long press is consumed whether or not the list is in edit mode, but the delete
            // dialog only opens while editing.
            convertview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    String[] data = {getResources().getString(R.string.delete_course)};
                    dialog.setCancelable(true);
                    dialog.setItems(data, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // After removal, focus goes to the first blank row, or else to
                                    // the last row. For example, ["A", "", "B"] gives index 1,
                                    // ["A", "B"] gives 1, and an empty list gives -1.
                                    morningFocusMode = 2;
                                    ArrayList<Lesson> lessons = getCourse(weekday).getMorning();
                                    if (lessons != null) {
                                        // Removes by the position captured when this row was last
                                        // bound; the rebinds caused by notifyDataSetChanged attach
                                        // listeners with fresh positions.
                                        lessons.remove(position);
                                        updateListHeights();
                                        morningAdapter.notifyDataSetChanged();

                                        morningFocusIndex = lessons.size() - 1;
                                        for (int i = 0; i < lessons.size(); i++) {
                                            if (lessons.get(i).getLesson().equals("")) {
                                                morningFocusIndex = i;
                                                break;
                                            }
                                        }
                                        updateFooterVisibility();
                                    }
                                    break;
                            }
                        }
                    });
                    if (editing) {
                        dialog.show();
                    }

                    return true;
                }
            });

            // A pick sets the EditText text; because suppressWatcher is false outside getView, the
            // watcher then stores the picked text in the lesson at the row's tagged position.
            holder.chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(getResources().getString(R.string.select_course)).setItems(

                            new String[]{getResources().getString(R.string.yuwen),
                                    getResources().getString(R.string.shuxue),
                                    getResources().getString(R.string.yingyu),
                                    getResources().getString(R.string.tiyu),
                                    getResources().getString(R.string.yinyue),
                                    getResources().getString(R.string.meishu),
                                    getResources().getString(R.string.pinde),
                                    getResources().getString(R.string.zixi)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each which index maps to the string at the same position in
                                    // the items array above.
                                    switch (which) {
                                        case 0:
                                            holder.lessonEdit.setText(getResources().getString(R.string.yuwen));
                                            break;
                                        case 1:
                                            holder.lessonEdit.setText(getResources().getString(R.string.shuxue));
                                            break;
                                        case 2:
                                            holder.lessonEdit.setText(getResources().getString(R.string.yingyu));
                                            break;
                                        case 3:
                                            holder.lessonEdit.setText(getResources().getString(R.string.tiyu));
                                            break;
                                        case 4:
                                            holder.lessonEdit.setText(getResources().getString(R.string.yinyue));
                                            break;
                                        case 5:
                                            holder.lessonEdit.setText(getResources().getString(R.string.meishu));
                                            break;
                                        case 6:
                                            holder.lessonEdit.setText(getResources().getString(R.string.pinde));
                                            break;
                                        case 7:
                                            holder.lessonEdit.setText(getResources().getString(R.string.zixi));
                                            break;
                                    }

                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });

            return convertview;
        }
    }

    /**
     * Mirrors MorningAdapter for the afternoon list, with the afternoon focus fields and its own
     * suppressWatcher flag.
     */
    final class AfternoonAdapter extends BaseAdapter {

        /**
         * Same role as MorningAdapter's flag: it is true only while getView sets the text itself.
         */
        private boolean suppressWatcher = true;

        @Override
        public int getCount() {
            // The count is 0 when courses is null or the day has no afternoon list.
            int count = 0;

            if (courses != null) {
                if (getCourse(weekday).getAfternoon() != null) {
                    count = getCourse(weekday).getAfternoon().size();
                } else {
                    count = 0;
                }
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Only valid for positions below getCount, which requires a non-null afternoon list.
            return getCourse(weekday).getAfternoon().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertview, ViewGroup parent) {

            final ViewHolder holder;

            // New rows get their watcher once; the tag set at each bind below keeps the watcher
            // pointed at the right afternoon lesson.
            if (convertview == null) {
                holder = new ViewHolder();

                convertview = View.inflate(context,
                        R.layout.listitem_course2, null);
                holder.courseNumberText = (TextView) convertview
                        .findViewById(R.id.txt_course_num);
                holder.lessonEdit = (EditText) convertview
                        .findViewById(R.id.et_lesson);
                holder.lessonText = (TextView) convertview
                        .findViewById(R.id.txt_lesson);
                holder.chooseButton = (ImageView) convertview
                        .findViewById(R.id.iv_choose_lesson);

                holder.lessonEdit.setSelected(true);
                holder.lessonEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // do nothing.
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // do nothing.
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // 剥离引号、斜杠、反斜杠和控制字符。
                        StringBuilder sBuilder = new StringBuilder();
                        String str = holder.lessonEdit.getText().toString();
                        for (int index = 0; index < str.length(); index++) {
                            char c = str.toCharArray()[index];
                            switch (c) {
                                case '\'':
                                case '"':
                                case '\\':
                                case '/':
                                case '\b':
                                case '\f':
                                case '\n':
                                case '\r':
                                case '\t':
                                    hasStrippedText = true;
                                    break;
                                default:
                                    sBuilder.append(c);
                                    break;
                            }
                        }

                        final String targetString = sBuilder.toString();
                        // The tag always holds the row's current position, because getView sets it
                        // before calling setText.
                        final int modifyIndex = (Integer) holder.lessonEdit.getTag();


                        Course targetCourse = getCourse(weekday);

                        // Writes only for user input or chooser picks, and only while the tagged
                        // position is still inside the afternoon list.
                        if (!suppressWatcher && targetCourse != null) {
                            ArrayList<Lesson> afternoonLessons = targetCourse.getAfternoon();
                            if (afternoonLessons != null && modifyIndex < afternoonLessons.size()) {
                                afternoonLessons.get(modifyIndex).setLesson(targetString);
                            }
                        }
                    }
                });
                convertview.setTag(holder);
                holder.lessonEdit.setTag(position);
            } else {
                holder = (ViewHolder) convertview.getTag();
            }

            holder.lessonEdit.setTag(position);

            // Even rows slide in from the left and odd rows from the right, using the shared
            // animations.
            if (position % 2 == 0) {
                convertview.setAnimation(leftInAnimation);
            } else {
                convertview.setAnimation(rightInAnimation);
            }
            String s = getResources().getString(R.string.di) + (position + 1) + getResources().getString(R.string.jie);

            holder.courseNumberText.setText(s);

            ArrayList<Lesson> lessons = getCourse(weekday).getAfternoon();
            // Wrapping setText with the flag keeps the bind from writing the same value back
            // through the watcher.
            suppressWatcher = true;
            holder.lessonEdit.setText(lessons.get(position).getLesson());
            suppressWatcher = false;
            holder.lessonText.setText(lessons.get(position).getLesson());

            if (editing) {
                holder.lessonEdit.setVisibility(View.VISIBLE);
                holder.chooseButton.setVisibility(View.VISIBLE);
                holder.lessonText.setVisibility(View.GONE);
            } else {
                holder.lessonEdit.setVisibility(View.GONE);
                holder.lessonText.setVisibility(View.VISIBLE);
                holder.chooseButton.setVisibility(View.GONE);
                holder.lessonText.setSelected(true);
            }

            // Mode 1 targets the newest row after an add, and mode 2 the index chosen after a
            // delete.
            if (afternoonFocusMode == 1 && position == lessons.size() - 1) {
                holder.lessonEdit.requestFocus();
            } else if (afternoonFocusMode == 2 && position == afternoonFocusIndex) {
                holder.lessonEdit.requestFocus();
            }

            // The long press is always consumed, but the delete dialog only opens while editing.
            convertview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    String[] data = {getResources().getString(R.string.delete_course)};
                    dialog.setCancelable(true);
                    dialog.setItems(data, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    afternoonFocusMode = 2;
                                    ArrayList<Lesson> lessons = getCourse(weekday).getAfternoon();
                                    // Saving may have dropped the day's blank afternoon rows
                                    // already, leaving no list.
                                    if (lessons == null) {
                                        break;
                                    }
                                    lessons.remove(position);
                                    updateListHeights();
                                    afternoonAdapter.notifyDataSetChanged();

                                    // Focus goes to the first blank row, or else to the last row;
                                    // for example, ["A", "B"] gives 1, and an empty list gives -1,
                                    // which matches no row.
                                    afternoonFocusIndex = lessons.size() - 1;
                                    for (int i = 0; i < lessons.size(); i++) {
                                        if (lessons.get(i).getLesson().equals("")) {
                                            afternoonFocusIndex = i;
                                            break;
                                        }
                                    }
                                    updateFooterVisibility();
                                    break;
                            }
                        }
                    });

                    if (editing) {
                        dialog.show();
                    }

                    return true;
                }
            });

            // The picked text goes through the row's watcher into the afternoon lesson at the
            // row's tagged position.
            holder.chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(getResources().getString(R.string.select_course)).setItems(
                            new String[]{getResources().getString(R.string.yuwen),
                                    getResources().getString(R.string.shuxue),
                                    getResources().getString(R.string.yingyu),
                                    getResources().getString(R.string.tiyu),
                                    getResources().getString(R.string.yinyue),
                                    getResources().getString(R.string.meishu),
                                    getResources().getString(R.string.pinde),
                                    getResources().getString(R.string.zixi)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            holder.lessonEdit.setText(getResources().getString(R.string.yuwen));
                                            break;
                                        case 1:
                                            holder.lessonEdit.setText(getResources().getString(R.string.shuxue));
                                            break;
                                        case 2:
                                            holder.lessonEdit.setText(getResources().getString(R.string.yingyu));
                                            break;
                                        case 3:
                                            holder.lessonEdit.setText(getResources().getString(R.string.tiyu));
                                            break;
                                        case 4:
                                            holder.lessonEdit.setText(getResources().getString(R.string.yinyue));
                                            break;
                                        case 5:
                                            holder.lessonEdit.setText(getResources().getString(R.string.meishu));
                                            break;
                                        case 6:
                                            holder.lessonEdit.setText(getResources().getString(R.string.pinde));
                                            break;
                                        case 7:
                                            holder.lessonEdit.setText(getResources().getString(R.string.zixi));
                                            break;
                                    }

                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });

            return convertview;
        }
    }

    /**
     * Scans in list order and returns the first entry whose weekday string equals the day number,
     * skipping null entries and null weekdays. If there is no match, or dayOfWeek is outside 1..7,
     * it returns a new Course that is not added to the list, so callers must add an entry before
     * changes can last. As a side effect, a null list is replaced by an empty one.
     */
    final Course getCourse(int dayOfWeek) {
        if (courses == null) {
            courses = new ArrayList<Course>();
        }

        switch (dayOfWeek) {
            case 1:
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i) != null && courses.get(i).getWeekday() != null) {
                        if (courses.get(i).getWeekday().equals("1")) {
                            return courses.get(i);
                        }
                    }
                }
                break;
            case 2:
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i) != null && courses.get(i).getWeekday() != null) {
                        if (courses.get(i).getWeekday().equals("2")) {
                            return courses.get(i);
                        }
                    }
                }
                break;
            case 3:
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i) != null && courses.get(i).getWeekday() != null) {
                        if (courses.get(i).getWeekday().equals("3")) {
                            return courses.get(i);
                        }
                    }
                }
                break;
            case 4:
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i) != null && courses.get(i).getWeekday() != null) {
                        if (courses.get(i).getWeekday().equals("4")) {
                            return courses.get(i);
                        }
                    }
                }
                break;
            case 5:
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i) != null && courses.get(i).getWeekday() != null) {
                        if (courses.get(i).getWeekday().equals("5")) {
                            return courses.get(i);
                        }
                    }
                }
                break;
            case 6:
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i) != null && courses.get(i).getWeekday() != null) {
                        if (courses.get(i).getWeekday().equals("6")) {
                            return courses.get(i);
                        }
                    }
                }
                break;
            case 7:
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i) != null && courses.get(i).getWeekday() != null) {
                        if (courses.get(i).getWeekday().equals("7")) {
                            return courses.get(i);
                        }
                    }
                }
                break;
        }

        // A fresh Course whose weekday getter gives null in initCourses and setEditing, which is
        // how those two methods detect a missing day.
        return new Course();
    }

    /**
     * Gives each of the seven days an entry; new entries start with empty morning and afternoon
     * lists. For an existing entry, an empty morning list is set when the morning list is null; an
     * empty afternoon list is set only in the branch where the morning list was already present.
     */
    private void initCourses() {
        for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {
            Course course = new Course();

            if (getCourse(dayOfWeek).getWeekday() == null) {
                course.setWeekday(Integer.toString(dayOfWeek));
                ArrayList<Lesson> morning = new ArrayList<Lesson>();
                ArrayList<Lesson> afternoon = new ArrayList<Lesson>();
                course.setMorning(morning);
                course.setAfternoon(afternoon);
                courses.add(course);
            } else {
                if (getCourse(dayOfWeek).getMorning() == null) {
                    ArrayList<Lesson> morning = new ArrayList<Lesson>();
                    getCourse(dayOfWeek).setMorning(morning);
                } else {
                    Log.i(TAG, "" + getCourse(dayOfWeek).getMorning());
                    if (getCourse(dayOfWeek).getAfternoon() == null) {
                        ArrayList<Lesson> afternoon = new ArrayList<Lesson>();
                        getCourse((dayOfWeek)).setAfternoon(afternoon);
                    }
                }
            }
        }

        // Serializes the list as it stands after filling, including the empty lists of the new
        // entries.
        Gson gson = new Gson();
        timetableJson = gson.toJson(courses);
    }

    /**
     * Labels are indexed from Monday, so day 1 shows R.string.mon and day 7 shows R.string.sun;
     * the rest of the method refreshes heights, rows and footers for the new day.
     */
    private void setWeekday(int dayOfWeek) {
        final int weekNameResIds[] =
                {
                        R.string.mon,
                        R.string.tue,
                        R.string.wed,
                        R.string.thu,
                        R.string.fri,
                        R.string.sat,
                        R.string.sun,
                };

        // Out-of-range values are logged and ignored, leaving weekday and the display unchanged.
        if ((dayOfWeek > 0) && (dayOfWeek <= 7)) {
            this.weekdayText.setText(weekNameResIds[dayOfWeek - 1]);
            this.weekday = dayOfWeek;
            this.updateListHeights();
            this.morningAdapter.notifyDataSetChanged();
            this.afternoonAdapter.notifyDataSetChanged();
            this.updateFooterVisibility();
        } else {
            Log.e(TAG, "setWeekday: dayOfWeekday=" + dayOfWeek);
        }
    }

    /**
     * Works in place on the given list, which must be non-null. It removes blank lessons, turns
     * empty halves into null, drops days left with no lessons, and then removes later entries that
     * share the current entry's weekday or have none.
     */
    static void cleanCourses(ArrayList<Course> courses) {
        for (int index = 0; index < courses.size(); index++) {
            Course everyCourse = courses.get(index);
            if (everyCourse.getMorning() != null && everyCourse.getMorning().size() > 0) {
                // j-- rechecks the slot after a removal shifts the next lesson into it. For
                // example, ["", "", "A"] removes at j=0 twice and then keeps "A".
                for (int j = 0; j < everyCourse.getMorning().size(); j++) {
                    String lessonname = everyCourse.getMorning().get(j).getLesson();
                    if (lessonname == null || lessonname.equals("")) {
                        everyCourse.getMorning().remove(j);
                        j--;
                    }
                }
            }

            if (everyCourse.getAfternoon() != null && everyCourse.getAfternoon().size() > 0) {
                for (int j = 0; j < everyCourse.getAfternoon().size(); j++) {
                    String lessonname = everyCourse.getAfternoon().get(j).getLesson();
                    if (lessonname == null || lessonname.equals("")) {
                        everyCourse.getAfternoon().remove(j);
                        j--;
                    }
                }
            }
            // Empty halves become null, so the entry check below can recognise a day with nothing
            // left.
            if (everyCourse.getMorning() != null && everyCourse.getMorning().size() == 0) {
                everyCourse.setMorning(null);
            }
            if (everyCourse.getAfternoon() != null && everyCourse.getAfternoon().size() == 0) {
                everyCourse.setAfternoon(null);
            }

            if (everyCourse == null
                    || (everyCourse.getMorning() == null && everyCourse.getAfternoon() == null)) {
                // index-- makes the loop revisit the slot into which the next entry shifted.
                courses.remove(index);
                index--;
            }

            // Skipped when index fell to -1 after removing the first entry.
            if (courses.size() > 0 && index >= 0) {
                // Walks backwards, so removals never shift entries the loop has yet to check. For
                // weekdays ["1", "2", "1"], processing index 0 removes the third entry.
                for (int j = courses.size() - 1; j > index; j--) {
                    String weekdayname = everyCourse.getWeekday();
                    String weekname = courses.get(j).getWeekday();
                    if (weekname == null || weekname.equals(weekdayname)) {
                        courses.remove(j);
                    }
                }
            }
        }

    }

    /**
     * 设置编辑属性
     *
     * @param isEdit 是否编辑状态。
     */
    private void setEditing(boolean isEdit) {
        if (isEdit) {
            // FOCUS_AFTER_DESCENDANTS lets the row EditTexts take focus ahead of the list itself,
            // so they can be typed into; the else branch hands focus back to the list.
            morningList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            afternoonList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            findViewById(R.id.add_morning_course).setVisibility(View.VISIBLE);
            findViewById(R.id.divider1).setVisibility(View.VISIBLE);
            findViewById(R.id.add_afternoon_course).setVisibility(View.VISIBLE);
            findViewById(R.id.divider2).setVisibility(View.VISIBLE);

            // Covers days 1..7. A missing day is appended with empty halves, null halves get empty
            // lists, and each half is then padded with blank lessons up to four rows.
            for (int i = 0; i < 7; i++) {
                if (getCourse(i + 1).getWeekday() == null) {
                    Course course = new Course();
                    course.setWeekday(i + 1 + "");
                    ArrayList<Lesson> morning = new ArrayList<Lesson>();
                    ArrayList<Lesson> afternoon = new ArrayList<Lesson>();
                    course.setMorning(morning);
                    course.setAfternoon(afternoon);
                    courses.add(course);
                }
                if (getCourse(i + 1).getMorning() == null) {
                    ArrayList<Lesson> morning = new ArrayList<Lesson>();
                    getCourse(i + 1).setMorning(morning);
                }
                if (getCourse(i + 1).getAfternoon() == null) {
                    ArrayList<Lesson> afternoon = new ArrayList<Lesson>();
                    getCourse(i + 1).setAfternoon(afternoon);
                }
                // For example, a morning with one lesson gets three blank lessons, while one with
                // five lessons is left unchanged.
                if (getCourse(i + 1).getMorning().size() < 4) {
                    while (4 - getCourse(i + 1).getMorning().size() > 0) {
                        Lesson lesosn = new Lesson();
                        lesosn.setLesson("");
                        getCourse(i + 1).getMorning().add(lesosn);
                    }
                }
                if (getCourse(i + 1).getAfternoon().size() < 4) {
                    while (4 - getCourse(i + 1).getAfternoon().size() > 0) {
                        Lesson lesosn = new Lesson();
                        lesosn.setLesson("");
                        getCourse(i + 1).getAfternoon().add(lesosn);
                    }
                }
            }


        } else {
            morningList.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            afternoonList.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            findViewById(R.id.add_morning_course).setVisibility(View.GONE);
            findViewById(R.id.divider1).setVisibility(View.GONE);
            findViewById(R.id.add_afternoon_course).setVisibility(View.GONE);
            findViewById(R.id.divider2).setVisibility(View.GONE);

            // Leaving edit mode removes the blank padding rows and any days that are now empty.
            cleanCourses(this.courses);
        }

        // Resets focus so the rebind below does not move focus to a row left over from an earlier
        // add or delete.
        morningFocusMode = 0;
        afternoonFocusMode = 0;
        // Heights must match the padded or cleaned row counts before the adapters rebind.
        updateListHeights();

        morningAdapter.notifyDataSetChanged();
        afternoonAdapter.notifyDataSetChanged();
    }
}
