/*
 * Shows and edits the quiet-time periods of one watch user, named by the "watch_userid" extra, for
 * the signed-in app user. onCreate asks the socket layer for the current list and registers this
 * activity as a SocketListener. onReceive then fills or patches mInfos from list and operation
 * responses and refreshes the ForbiddenAdapter. The title-bar button opens a time-picker dialog
 * that sends an add (operation 0). Each row's start or end time opens the same dialog to send a
 * modify (1), its toggle sends a modify with a new open flag, and its trash icon sends a delete
 * (2). Rows are added or removed only when a server reply arrives, and the progress dialog shown
 * on each send is hidden in onReceive.
 */
package com.evletix.italk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaking.slideswitch.ToggleButton;
import com.evletix.italk.data.api.NoDisturbInfo;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

public class NoDisturbActivity extends BaseActivity implements SocketListener {
  public static final String TAG = NoDisturbActivity.class.getSimpleName();
  Context mContext;
  private ListView mListView;
  private ForbiddenAdapter mAdapter;
  /**
   * Reassigned every time an add or edit dialog opens; the confirm handler reads whichever pickers
   * were assigned last.
   */
  TimePicker mBeginPicker, mEndPicker;
  /**
   * mAppUserId comes from UserSession and mWatchUserId from the launching intent, defaulting to 0;
   * both go into every request sent from here.
   */
  int mAppUserId, mWatchUserId;
  private TextView mDescText;
  private int mPosition;
  /**
   * Backing list of the adapter. A non-empty list response replaces the whole object, so adapter
   * methods read this field on each call rather than keeping their own reference.
   */
  public List<NoDisturbInfo> mInfos = new ArrayList<NoDisturbInfo>();
  public boolean mDataLoaded = false;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, because Android rejects window features requested after the
    // content is set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_nodusturb);
    Intent intent = getIntent();
    if (intent != null) {
      mWatchUserId = intent.getIntExtra("watch_userid", 0);
    } else {
      mWatchUserId = 0;
    }
    mContext = this;
    mAppUserId = UserSession.getInstance().userId;
    Log.i(TAG, "onCreate  mWatchUserId = " + mWatchUserId + " ,appUserId=" + mAppUserId);
    TitleBar tb = new TitleBar(this);
    tb.setTitle(R.string.watch_no_disturb);
    View v = tb.addRightView(R.layout.layout_btn_icon);
    ImageButton ib = (ImageButton) v.findViewById(R.id.btn_icon);
    ib.setImageResource(R.drawable.ic_watch_mbind);
    ib.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // 设置
        final NoDisturbInfo info = null;
        final int position = 0;
        final View view = getLayoutInflater().inflate(R.layout.dialog_forbidden_timepicer_new, null);
        final ForbiddenViewHolder holder = new ForbiddenViewHolder();
        mBeginPicker = (TimePicker) view.findViewById(R.id.timePicker1);
        mEndPicker = (TimePicker) view.findViewById(R.id.timePicker2);
        holder.mondayBox = (CheckBox) view.findViewById(R.id.monday);
        holder.tuesdayBox = (CheckBox) view.findViewById(R.id.tuesday);
        holder.wednesdayBox = (CheckBox) view.findViewById(R.id.wednesday);
        holder.thursdayBox = (CheckBox) view.findViewById(R.id.thursday);
        holder.fridayBox = (CheckBox) view.findViewById(R.id.friday);
        holder.saturdayBox = (CheckBox) view.findViewById(R.id.saturday);
        holder.sundayBox = (CheckBox) view.findViewById(R.id.sunday);

        mBeginPicker.setIs24HourView(true);
        mEndPicker.setIs24HourView(true);
        if (info != null) {
          applyWeek(holder, info.getWeek());
          mBeginPicker.setCurrentHour(info.getBeginhour());
          mBeginPicker.setCurrentMinute(info.getBeginminute());
          mEndPicker.setCurrentHour(info.getEndhour());
          mEndPicker.setCurrentMinute(info.getEndminute());
        }
        // 创建 builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.add_time)).setView(view)
            .setPositiveButton(getResources().getString(R.string.ok), null);

        // 创建并显示 dialog
        final AlertDialog dialog = builder.show();

        // getButton only returns the button once the dialog has been shown, so this has to follow
        // builder.show().
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View v) {
            // 点击确认
            NoDisturbInfo inf = info;
            if (info == null) {
              inf = new NoDisturbInfo();
            }

            // A new entry starts with seqid 0 and switched on.
            if (position == 0) {
              inf.setSeqid(0);
              inf.setOpen(true);
            }

            // Each ticked day adds its own bit, the same layout applyWeek decodes. For example,
            // Monday, Wednesday and Sunday give 1 + 4 + 64 = 69.
            int week = (holder.mondayBox.isChecked() ? 1 : 0) + (holder.tuesdayBox.isChecked() ? 2 : 0) + (holder.wednesdayBox.isChecked() ? 4 : 0)
                + (holder.thursdayBox.isChecked() ? 8 : 0) + (holder.fridayBox.isChecked() ? 16 : 0) + (holder.saturdayBox.isChecked() ? 32 : 0)
                + (holder.sundayBox.isChecked() ? 64 : 0);
            // Hours and minutes are zero-padded so the strings compare by time: 9:05 becomes
            // "09:05", which sorts before "10:00".
            String bHour = mBeginPicker.getCurrentHour() < 10 ? ("0" + Integer.toString(mBeginPicker.getCurrentHour())) : Integer.toString(mBeginPicker.getCurrentHour());
            inf.setBeginhour(mBeginPicker.getCurrentHour());
            String bMinute = mBeginPicker.getCurrentMinute() < 10 ? ("0" + Integer.toString(mBeginPicker.getCurrentMinute())) : Integer.toString(mBeginPicker.getCurrentMinute());
            inf.setBeginminute(mBeginPicker.getCurrentMinute());
            String time = bHour + ":" + bMinute;

            String eHour = mEndPicker.getCurrentHour() < 10 ? ("0" + Integer.toString(mEndPicker.getCurrentHour())) : Integer.toString(mEndPicker.getCurrentHour());
            inf.setEndhour(mEndPicker.getCurrentHour());
            String eMinute = mEndPicker.getCurrentMinute() < 10 ? ("0" + Integer.toString(mEndPicker.getCurrentMinute())) : Integer.toString(mEndPicker.getCurrentMinute());
            inf.setEndminute(mEndPicker.getCurrentMinute());
            String time2 = eHour + ":" + eMinute;
            // zero-padded "HH:mm" strings compare in time order
            if (time.compareTo(time2) < 0) {
              // A valid time range with no day ticked shows a toast and returns, leaving the
              // dialog open.
              if (week == 0) {
                showToast(R.string.week_no_save);
                return;
              }
              inf.setWeek(week);
              // The progress dialog shows only if the request was handed off. The dialog is
              // dismissed either way, and the new row appears only when the add response arrives
              // in onReceive.
              boolean sendNodisturb = SocketSender.sendNoDisturb(mAppUserId, mWatchUserId, position, inf);
              if (sendNodisturb) {
                NoDisturbActivity.this.showProgressDialog(true);
              }
              dialog.dismiss();
            } else {
              // An end time equal to or before the start, such as 22:00 to 06:00, is rejected, so
              // a period cannot cross midnight.
              showToast(R.string.add_fail);
            }
          }

        });
      }
    });
    mListView = (ListView) findViewById(R.id.listview_forbidden);
    mAdapter = new ForbiddenAdapter();
    mListView.setAdapter(mAdapter);
    // Item clicks on the list itself are not used; each row wires its own child views in getView.
    mListView.setEnabled(false);

    mDescText = (TextView) findViewById(R.id.tv_desc);

    // Starts from an empty list; the list response fills it.
    mInfos.clear();
    // Requests the current periods. The progress dialog shows only if the request was sent, and
    // onReceive hides it.
    boolean sendPairPer = SocketSender.sendPairPref(mAppUserId, mWatchUserId);
    if (sendPairPer) {
      NoDisturbActivity.this.showProgressDialog();
    }
    // The description names the watch's friend entry and is set only when that friend is found.
    ChatFriend cf = ChatManager.getInstance().findFriendByUserId(mWatchUserId);
    if (cf != null && mDescText != null) {
      // The formatted string is parsed as HTML, so any markup in the resource text is rendered.
      String format = String.format(getString(R.string.ring_calss_time_not_admin_tips), cf.getShowName());
      mDescText.setText(Html.fromHtml(format));
    }
    // Registered last, after the adapter exists, because responses refresh mAdapter. It must stay
    // paired with the removal in onDestroy.
    SocketManager.getInstance().addListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // 取消监听
    SocketManager.getInstance().removeListener(this);
  }

  @Override
  public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage item) {
    LogUtil.debug(TAG, "onReceive mCmdId:" + item.code + " mMsgName:" + item.opName);

    // Only messages with code 0 are handled; any other code is logged above and otherwise ignored.
    if (item.code == 0) {
      // Reply to an add, modify or delete request. result 1 marks success, and the operation code
      // travels in the message's userId field: 0 add, 1 modify, 2 delete.
      if (item.opName.equals("italk.rsp_nodisturb_oper")) {
        hideProgressDialog();
        ITalkNetBaseStruct.NoDisturbSetInfo msg = (ITalkNetBaseStruct.NoDisturbSetInfo) item;
        if (msg != null) {
          if (msg.result == 1) {
            int userId = msg.userId;
            LogUtil.debug(TAG, "onReceive NodisturbOperRsp operType:" + userId);
            NoDisturbInfo info = msg.info;
            if (userId == 0) {
              // Appends the entry as returned in the reply.
              mInfos.add(info);
            } else if (userId == 2) { // 删除
              // Removes entries whose seqid matches the one in the reply.
              for (int i = 0; i < mInfos.size(); i++) {
                if (mInfos.get(i).getSeqid() == info.getSeqid()) {
                  mInfos.remove(i);
                }
              }
            } else if (userId == 1) {// 修改
              // Copies the reply's fields into the first entry with the same seqid; the entry
              // object itself is kept.
              for (int i = 0; i < mInfos.size(); i++) {
                if (mInfos.get(i).getSeqid() == info.getSeqid()) {
                  mInfos.get(i).setOpen(info.isOpen());
                  mInfos.get(i).setBeginhour(info.getBeginhour());
                  mInfos.get(i).setBeginminute(info.getBeginminute());
                  mInfos.get(i).setEndhour(info.getEndhour());
                  mInfos.get(i).setEndminute(info.getEndminute());
                  mInfos.get(i).setWeek(info.getWeek());
                  break;
                }
              }
            }
          }
        }
        // Runs for every operation response, whatever its result, so rows redraw from the current
        // mInfos.
        mAdapter.notifyDataSetChanged();
      }
      // Reply to the list request sent in onCreate.
      if (item.opName.equals("italk.rsp_nodisturb_list")) {
        hideProgressDialog();
        ITalkNetBaseStruct.NoDisturbListRsp msg = (ITalkNetBaseStruct.NoDisturbListRsp) item;
        if (msg != null) {
          List<NoDisturbInfo> temp = msg.infos;
          LogUtil.debug(TAG, "onReceive NodisturbOperRsp size:" + temp.size());
          // Replaces mInfos only when the reply carries entries; an empty reply leaves the list
          // cleared in onCreate.
          if (temp != null && temp.size() > 0) {
            mInfos = temp;
          }
          mAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Holds the views of one list row. The edit dialogs reuse it and fill only the seven day boxes.
   */
  final class ForbiddenViewHolder {
    TextView startText, endText;
    View divider;
    ImageView trashButton;
    ToggleButton slideToggle;
    CheckBox mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox, sundayBox;
  }

  /**
   * Draws one row per mInfos entry and binds the delete, toggle and edit actions of that row to
   * its NoDisturbInfo.
   */
  final private class ForbiddenAdapter extends BaseAdapter {

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
      ForbiddenViewHolder holder;
      mPosition = position;
      Log.i(TAG, "mPosition:" + mPosition);
      // Inflates and caches child views only for a new row; a recycled row gets its holder back
      // from the tag.
      if (view == null) {
        holder = new ForbiddenViewHolder();
        view = View.inflate(mContext, R.layout.listitem_forbiddennew, null);
        holder.startText = (TextView) view.findViewById(R.id.txt_forbidden_start);
        holder.endText = (TextView) view.findViewById(R.id.txt_forbidden_end);
        holder.divider = view.findViewById(R.id.divider);
        holder.slideToggle = (ToggleButton) view.findViewById(R.id.btn_slide);
        holder.mondayBox = (CheckBox) view.findViewById(R.id.monday);
        holder.tuesdayBox = (CheckBox) view.findViewById(R.id.tuesday);
        holder.wednesdayBox = (CheckBox) view.findViewById(R.id.wednesday);
        holder.thursdayBox = (CheckBox) view.findViewById(R.id.thursday);
        holder.fridayBox = (CheckBox) view.findViewById(R.id.friday);
        holder.saturdayBox = (CheckBox) view.findViewById(R.id.saturday);
        holder.sundayBox = (CheckBox) view.findViewById(R.id.sunday);
        holder.trashButton = (ImageButton) view.findViewById(R.id.trash);
        view.setTag(holder);
      } else {
        holder = (ForbiddenViewHolder) view.getTag();
      }
      // Each day box is tagged with its day id under key0 and its row index under key1; this runs
      // on every bind because rows are recycled.
      setTags(holder.mondayBox, R.id.monday, position);
      setTags(holder.tuesdayBox, R.id.tuesday, position);
      setTags(holder.wednesdayBox, R.id.wednesday, position);
      setTags(holder.thursdayBox, R.id.thursday, position);
      setTags(holder.fridayBox, R.id.friday, position);
      setTags(holder.saturdayBox, R.id.saturday, position);
      setTags(holder.sundayBox, R.id.sunday, position);
      holder.startText.setTag(position);
      holder.endText.setTag(position);
      holder.divider.setTag(position);
      // Captured by every listener below, so each action works on the entry shown in this row, not
      // on a position read later.
      final NoDisturbInfo info = mInfos.get(position);
      // 删除
      holder.trashButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Sends a delete (operation 2) for this entry. The row stays until the delete response
          // removes it in onReceive.
          boolean sendNodisturb = SocketSender.sendNoDisturb(mAppUserId, mWatchUserId, 2, info);
          if (sendNodisturb) {
            NoDisturbActivity.this.showProgressDialog();
          }
        }
      });
      // 开关
      holder.slideToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean open) {
          // The open flag is changed on the shared entry before sending, so the row already shows
          // the new state.
          if (open) {
            info.setOpen(true);
          } else {
            info.setOpen(false);
          }

          boolean sendNodisturb = SocketSender.sendNoDisturb(mAppUserId, mWatchUserId, 1, info);
          if (sendNodisturb) {
            NoDisturbActivity.this.showProgressDialog();
          } else {
            // If the request could not be sent, the flag is flipped back and the list redrawn so
            // the toggle returns to its old position.
            info.setOpen(!open);
            mAdapter.notifyDataSetChanged();
          }
        }
      });

      holder.startText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 修改
          final int position = 1;
          final View view = getLayoutInflater().inflate(R.layout.dialog_forbidden_timepicer_new,
              null);
          final ForbiddenViewHolder holder = new ForbiddenViewHolder();
          mBeginPicker = (TimePicker) view.findViewById(R.id.timePicker1);
          mEndPicker = (TimePicker) view.findViewById(R.id.timePicker2);
          holder.mondayBox = (CheckBox) view.findViewById(R.id.monday);
          holder.tuesdayBox = (CheckBox) view.findViewById(R.id.tuesday);
          holder.wednesdayBox = (CheckBox) view.findViewById(R.id.wednesday);
          holder.thursdayBox = (CheckBox) view.findViewById(R.id.thursday);
          holder.fridayBox = (CheckBox) view.findViewById(R.id.friday);
          holder.saturdayBox = (CheckBox) view.findViewById(R.id.saturday);
          holder.sundayBox = (CheckBox) view.findViewById(R.id.sunday);

          mBeginPicker.setIs24HourView(true);
          mEndPicker.setIs24HourView(true);
          // Pre-fills the dialog with the entry's current days and times.
          if (info != null) {
            applyWeek(holder, info.getWeek());
            mBeginPicker.setCurrentHour(info.getBeginhour());
            mBeginPicker.setCurrentMinute(info.getBeginminute());
            mEndPicker.setCurrentHour(info.getEndhour());
            mEndPicker.setCurrentMinute(info.getEndminute());
          }
          // 创建 builder
          final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(
              getResources().getString(R.string.add_time)).setView(view).setPositiveButton(getResources().getString(R.string.ok), null);

          // 创建并显示 dialog
          final AlertDialog dialog = builder.show();

          Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
          ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              // 点击确认
              NoDisturbInfo inf = info;
              if (info == null) {
                inf = new NoDisturbInfo();
              }

              if (position == 0) {
                inf.setSeqid(0);
                inf.setOpen(true);
              }

              int week = (holder.mondayBox.isChecked() ? 1 : 0) + (holder.tuesdayBox.isChecked() ? 2 : 0) + (holder.wednesdayBox.isChecked() ? 4 : 0)
                  + (holder.thursdayBox.isChecked() ? 8 : 0) + (holder.fridayBox.isChecked() ? 16 : 0) + (holder.saturdayBox.isChecked() ? 32 : 0)
                  + (holder.sundayBox.isChecked() ? 64 : 0);
              String bHour = mBeginPicker.getCurrentHour() < 10 ? ("0" + Integer.toString(mBeginPicker.getCurrentHour())) : Integer.toString(mBeginPicker.getCurrentHour());
              String bMinute = mBeginPicker.getCurrentMinute() < 10 ? ("0" + Integer.toString(mBeginPicker.getCurrentMinute())) : Integer.toString(mBeginPicker.getCurrentMinute());
              String time = bHour + ":" + bMinute;

              String eHour = mEndPicker.getCurrentHour() < 10 ? ("0" + Integer.toString(mEndPicker.getCurrentHour())) : Integer.toString(mEndPicker.getCurrentHour());
              String eMinute = mEndPicker.getCurrentMinute() < 10 ? ("0" + Integer.toString(mEndPicker.getCurrentMinute())) : Integer.toString(mEndPicker.getCurrentMinute());
              String time2 = eHour + ":" + eMinute;
              if (time.compareTo(time2) < 0) {
                if (week == 0) {
                  showToast(R.string.week_no_save);
                  return;
                }
                // The entry in mInfos is changed in place before sending, so its old values are
                // saved first. If the send fails they are written back; for example, a change from
                // 08:00 to 09:00 is undone and the row still reads 08:00.
                int oldWeek = inf.getWeek(), oldBHour = inf.getBeginhour(), oldBMinute = inf.getBeginminute(), oldEHour = inf.getEndhour(), oldEMinute = inf.getEndminute();
                inf.setWeek(week);
                inf.setBeginhour(mBeginPicker.getCurrentHour());
                inf.setBeginminute(mBeginPicker.getCurrentMinute());
                inf.setEndhour(mEndPicker.getCurrentHour());
                inf.setEndminute(mEndPicker.getCurrentMinute());
                boolean sendNodisturb = SocketSender.sendNoDisturb(mAppUserId, mWatchUserId, position, inf);
                if (sendNodisturb) {
                  NoDisturbActivity.this.showProgressDialog(true);
                } else {
                  inf.setWeek(oldWeek);
                  inf.setBeginhour(oldBHour);
                  inf.setBeginminute(oldBMinute);
                  inf.setEndhour(oldEHour);
                  inf.setEndminute(oldEMinute);
                }
                dialog.dismiss();
              } else {
                showToast(R.string.add_fail);
              }
            }

          });
        }
      });

      // The end time opens the same edit dialog as the start time, so tapping either label edits
      // the whole period.
      holder.endText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 修改
          final int position = 1;
          final View view = getLayoutInflater().inflate(R.layout.dialog_forbidden_timepicer_new,
              null);
          final ForbiddenViewHolder holder = new ForbiddenViewHolder();
          mBeginPicker = (TimePicker) view.findViewById(R.id.timePicker1);
          mEndPicker = (TimePicker) view.findViewById(R.id.timePicker2);
          holder.mondayBox = (CheckBox) view.findViewById(R.id.monday);
          holder.tuesdayBox = (CheckBox) view.findViewById(R.id.tuesday);
          holder.wednesdayBox = (CheckBox) view.findViewById(R.id.wednesday);
          holder.thursdayBox = (CheckBox) view.findViewById(R.id.thursday);
          holder.fridayBox = (CheckBox) view.findViewById(R.id.friday);
          holder.saturdayBox = (CheckBox) view.findViewById(R.id.saturday);
          holder.sundayBox = (CheckBox) view.findViewById(R.id.sunday);

          mBeginPicker.setIs24HourView(true);
          mEndPicker.setIs24HourView(true);
          if (info != null) {
            applyWeek(holder, info.getWeek());
            mBeginPicker.setCurrentHour(info.getBeginhour());
            mBeginPicker.setCurrentMinute(info.getBeginminute());
            mEndPicker.setCurrentHour(info.getEndhour());
            mEndPicker.setCurrentMinute(info.getEndminute());
          }
          // 创建 builder
          final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(
              getResources().getString(R.string.add_time)).setView(view).setPositiveButton(getResources().getString(R.string.ok), null);

          // 创建并显示 dialog
          final AlertDialog dialog = builder.show();

          Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
          ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              // 点击确认
              NoDisturbInfo inf = info;
              if (info == null) {
                inf = new NoDisturbInfo();
              }

              if (position == 0) {
                inf.setSeqid(0);
                inf.setOpen(true);
              }

              int week = (holder.mondayBox.isChecked() ? 1 : 0) + (holder.tuesdayBox.isChecked() ? 2 : 0) + (holder.wednesdayBox.isChecked() ? 4 : 0)
                  + (holder.thursdayBox.isChecked() ? 8 : 0) + (holder.fridayBox.isChecked() ? 16 : 0) + (holder.saturdayBox.isChecked() ? 32 : 0)
                  + (holder.sundayBox.isChecked() ? 64 : 0);
              String bHour = mBeginPicker.getCurrentHour() < 10 ? ("0" + Integer.toString(mBeginPicker.getCurrentHour())) : Integer.toString(mBeginPicker.getCurrentHour());
              String bMinute = mBeginPicker.getCurrentMinute() < 10 ? ("0" + Integer.toString(mBeginPicker.getCurrentMinute())) : Integer.toString(mBeginPicker.getCurrentMinute());
              String time = bHour + ":" + bMinute;

              String eHour = mEndPicker.getCurrentHour() < 10 ? ("0" + Integer.toString(mEndPicker.getCurrentHour())) : Integer.toString(mEndPicker.getCurrentHour());
              String eMinute = mEndPicker.getCurrentMinute() < 10 ? ("0" + Integer.toString(mEndPicker.getCurrentMinute())) : Integer.toString(mEndPicker.getCurrentMinute());
              String time2 = eHour + ":" + eMinute;
              if (time.compareTo(time2) < 0) {
                if (week == 0) {
                  showToast(R.string.week_no_save);
                  return;
                }
                int oldWeek = inf.getWeek(), oldBHour = inf.getBeginhour(), oldBMinute = inf.getBeginminute(), oldEHour = inf.getEndhour(), oldEMinute = inf.getEndminute();
                inf.setWeek(week);
                inf.setBeginhour(mBeginPicker.getCurrentHour());
                inf.setBeginminute(mBeginPicker.getCurrentMinute());
                inf.setEndhour(mEndPicker.getCurrentHour());
                inf.setEndminute(mEndPicker.getCurrentMinute());
                boolean sendNodisturb = SocketSender.sendNoDisturb(mAppUserId, mWatchUserId, position, inf);
                if (sendNodisturb) {
                  NoDisturbActivity.this.showProgressDialog(true);
                } else {
                  inf.setWeek(oldWeek);
                  inf.setBeginhour(oldBHour);
                  inf.setBeginminute(oldBMinute);
                  inf.setEndhour(oldEHour);
                  inf.setEndminute(oldEMinute);
                }
                dialog.dismiss();
              } else {
                showToast(R.string.add_fail);
              }
            }

          });
        }
      });

      // The divider is hidden on the last row only.
      if (position == getCount() - 1) {
        holder.divider.setVisibility(View.GONE);
      } else {
        holder.divider.setVisibility(View.VISIBLE);
      }
      // Shown as zero-padded "HH:mm", so 7:30 reads "07:30".
      String bhour = info.getBeginhour() < 10 ? ("0" + Integer.toString(info.getBeginhour())) : Integer.toString(info.getBeginhour());
      String bminute = info.getBeginminute() < 10 ? ("0" + Integer.toString(info.getBeginminute())) : Integer.toString(info.getBeginminute());
      String btime = bhour + ":" + bminute;
      holder.startText.setText(btime);

      String ehour = info.getEndhour() < 10 ? ("0" + Integer.toString(info.getEndhour())) : Integer.toString(info.getEndhour());
      String eminute = info.getEndminute() < 10 ? ("0" + Integer.toString(info.getEndminute())) : Integer.toString(info.getEndminute());
      String etime = ehour + ":" + eminute;
      holder.endText.setText(etime);

      int week = info.getWeek();
      // The toggle is set from the entry's open flag on every bind, because a recycled row may
      // still show an earlier entry's state.
      if (!mInfos.get(position).isOpen()) {
        holder.slideToggle.setToggleOff();
      } else {
        holder.slideToggle.setToggleOn(false);
        holder.slideToggle.setToggleOn(true);
      }
      // Day boxes are redrawn from the entry's bit mask on every bind.
      applyWeek(holder, week);

      return view;
    }

    @Override
    public Object getItem(int arg0) {
      return mInfos.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
      return arg0;
    }

    @Override
    public int getCount() {
      int count = 0;
      if (mInfos == null) {
        count = 0;
      } else {
        count = mInfos.size();
      }
      return count;
    }

    /**
     * weekmonday holds the day's view id as passed in (R.id.monday, R.id.tuesday and so on), not
     * always Monday.
     */
    private void setTags(CheckBox checkbox, int weekmonday, int position) {
      checkbox.setTag(R.id.key0, weekmonday);
      checkbox.setTag(R.id.key1, position);
    }
  }

  // week is a bit mask: bit 0 = Monday ... bit 6 = Sunday
  private static void applyWeek(NoDisturbActivity.ForbiddenViewHolder holder, int week) {
    // All seven boxes are cleared first because row holders are reused; without this, a recycled
    // row would keep days ticked by an earlier entry.
    holder.mondayBox.setChecked(false);
    holder.tuesdayBox.setChecked(false);
    holder.wednesdayBox.setChecked(false);
    holder.thursdayBox.setChecked(false);
    holder.fridayBox.setChecked(false);
    holder.saturdayBox.setChecked(false);
    holder.sundayBox.setChecked(false);

    holder.mondayBox.setFocusable(false);
    holder.tuesdayBox.setFocusable(false);
    holder.wednesdayBox.setFocusable(false);
    holder.thursdayBox.setFocusable(false);
    holder.fridayBox.setFocusable(false);
    holder.saturdayBox.setFocusable(false);
    holder.sundayBox.setFocusable(false);
    // Bits above 0x40 are ignored. For example, week 69 (0x45) ticks Monday, Wednesday and Sunday.
    if ((week & 0x01) == 0x01) {
      holder.mondayBox.setChecked(true);
    }
    if ((week & 0x02) == 0x02) {
      holder.tuesdayBox.setChecked(true);
    }
    if ((week & 0x04) == 0x04) {
      holder.wednesdayBox.setChecked(true);
    }
    if ((week & 0x08) == 0x08) {
      holder.thursdayBox.setChecked(true);
    }
    if ((week & 0x10) == 0x10) {
      holder.fridayBox.setChecked(true);
    }
    if ((week & 0x20) == 0x20) {
      holder.saturdayBox.setChecked(true);
    }
    if ((week & 0x40) == 0x40) {
      holder.sundayBox.setChecked(true);
    }
  }
}
