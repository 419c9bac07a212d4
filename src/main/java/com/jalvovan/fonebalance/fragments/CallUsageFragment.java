/*
 * Shows one contact's call time for a day, week or month as a card, and can share that card as an
 * image. onViewCreated reads the arguments first, then binds views and listeners. It then computes
 * the period's total call time across all contacts into maxUsage, and only after that fills the
 * views. The progress bar's maximum comes from maxUsage, while its progress and the duration texts
 * come straight from the arguments. The share button writes a snapshot of one view to external
 * storage, registers it with MediaStore and sends it to WhatsApp addressed to the contact, falling
 * back to a generic send.
 */
package com.jalvovan.fonebalance.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.period.UsagePeriod;
import com.jalvovan.fonebalance.usage.MobileUsageManager;
import com.jalvovan.fonebalance.usage.model.PeriodUsage;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.views.CircleImageView;
import com.jalvovan.fonebalance.views.StackedHorizontalProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallUsageFragment extends Fragment implements View.OnClickListener {

    /**
     * Host context, set in onAttach; the lookups, analytics and sharing below all use it, so they
     * run only once the fragment is attached.
     */
    private Context context;

    private CircleImageView tagImage;
    private TextView nameText;
    private TextView totalDurationText;
    private TextView outgoingText;
    private TextView incomingText;
    private TextView dateText;
    private TextView tagText;
    private ImageButton prevDateButton;
    private ImageButton nextDateButton;
    private Button inviteButton;
    private Button shareButton;

    /**
     * Its maximum is the period's total call time and its progress is this contact's total, so the
     * filled part shows the contact's share.
     */
    private StackedHorizontalProgressBar callUsageBar;

    /**
     * Range taken from the arguments; computeCallDuration widens it to the start of startDate's
     * day and the end of endDate's day.
     */
    private Date startDate, endDate;

    /**
     * The view captured as the shared image in shareCallUsage.
     */
    private View separatorView;

    private String mobileNumber;
    /**
     * 1, 2 or 3 selects the period; any other value, including 0 when the argument is absent,
     * leaves maxUsage at its last value and the date label untouched.
     */
    private int dateMode;

    /**
     * Incoming plus outgoing call time for the whole period; it stays 0 without contacts
     * permission or when no usage rows come back.
     */
    private long maxUsage;

    /**
     * Queries incoming and outgoing calls grouped by the given period and returns the total
     * duration of only the first entry in the returned list.
     */
    private long computeCallDuration(Date startDate, Date endDate, UsagePeriod mode) {
        long totalDuration = 0;

        // Without contacts permission the call log is not queried and 0 is returned.
        if (PermissionUtils.hasContactsPermission(context)) {
            MobileUsageManager mobileUsageManager = new MobileUsageManager(context);
            List<PeriodUsage> periodUsageList = mobileUsageManager.getPeriodUsage(new Integer[]{CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE}, DateUtils2.getStartOfDay(startDate),
                    DateUtils2.getEndOfDay(endDate), mode);

            // An empty list also yields 0, which then becomes the progress bar's maximum.
            if (periodUsageList.size() > 0) {
                totalDuration = periodUsageList.get(0).getTotalDuration();
            }
        }
        return totalDuration;
    }

    /**
     * Fragment.instantiate attaches args as the fragment's arguments; they must carry
     * mobile_number, date_mode, start_date, end_date and the three duration totals that
     * updateViews reads.
     */
    public static Fragment newInstance(Context context, Bundle args) {
        return Fragment.instantiate(context, CallUsageFragment.class.getName(), args);
    }

    /**
     * Everything sits inside a catch of Throwable, so any failure in storage, MediaStore or the
     * phone lookup only prints a stack trace and no share screen opens.
     */
    private void shareCallUsage() {

        try {
            Date now = new Date();
            // The file name is the current time in milliseconds, so each share writes a new JPEG
            // in the external storage root.
            String mPath = Environment.getExternalStorageDirectory().toString() + "/" + now.getTime() + ".jpg";

            // The drawing cache must be on to read the view's pixels; the bitmap is copied before
            // the cache is turned off, because disabling the cache discards the cached bitmap.
            separatorView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(separatorView.getDrawingCache());
            separatorView.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);
            FileOutputStream fout = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();

            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, mPath);

            // The share sends the content URI this returns: other apps cannot open a bare path.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // Starts as the raw number so that a parse failure still leaves something to build the
            // jid from.
            String whatsappPhone = mobileNumber;

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            try {
                // WhatsApp expects the number in E.164 form without the leading '+'
                String codeCountry = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
                // Parses against the SIM's country code, so a national number gains that country's
                // calling code; for SIM country "IN" and a ten-digit local number this gives "+91"
                // followed by the ten digits, and substring(1) then drops the '+'.
                whatsappPhone = phoneUtil.format(phoneUtil.parse(mobileNumber, codeCountry), PhoneNumberUtil.PhoneNumberFormat.E164);
                whatsappPhone = whatsappPhone.substring(1);
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }

            try {

                // The action given to the constructor is replaced by ACTION_SEND on the next line.
                Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/jpeg");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.how_much_we_talk));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the MediaStore URI.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Names the WhatsApp chat to open, built from the number without its '+'.
                sendIntent.putExtra("jid", whatsappPhone + "@s.whatsapp.net");
                // Restricting the intent to this package makes startActivity throw when no
                // activity there can handle it, which sends control to the fallback below.
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);

            } catch (Exception e) {

                // The fallback carries the same text, image and read grant but no package or jid,
                // so the system resolves any app that accepts an image/jpeg send.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("image/jpeg");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.how_much_we_talk));
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(sharingIntent);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before setClickListeners and updateViews, which dereference these fields.
     */
    private void bindViews(View rootView) {
        tagImage = (CircleImageView) rootView.findViewById(R.id.iv_tag);
        tagText = (TextView) rootView.findViewById(R.id.tv_tag);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        totalDurationText = (TextView) rootView.findViewById(R.id.tv_totalCallDuration);
        outgoingText = (TextView) rootView.findViewById(R.id.tv_outgoingDuration);
        incomingText = (TextView) rootView.findViewById(R.id.tv_incomingDuration);
        dateText = (TextView) rootView.findViewById(R.id.tv_date);
        callUsageBar = (StackedHorizontalProgressBar) rootView.findViewById(R.id.pb_callUsage);
        prevDateButton = (ImageButton) rootView.findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageButton) rootView.findViewById(R.id.iBtn_nextDate);
        inviteButton = (Button) rootView.findViewById(R.id.btn_invite);
        shareButton = (Button) rootView.findViewById(R.id.btn_share);
        separatorView = rootView.findViewById(R.id.callDetailViewSeparate);
    }

    /**
     * Fills the fields that updateUsageRange and updateViews read, which is why it runs first in
     * onViewCreated.
     */
    private void readArguments(Bundle bundle) {
        mobileNumber = bundle.getString("mobile_number");
        dateMode = bundle.getInt("date_mode");
        startDate = (Date) bundle.getSerializable("start_date");
        endDate = (Date) bundle.getSerializable("end_date");
    }

    private void setClickListeners(View rootView) {
        inviteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    /**
     * The name and avatar come from the contact lookup, the three duration texts and the bar's
     * progress come from the bundle, and the bar's maximum comes from maxUsage, which must already
     * be computed.
     */
    private void updateViews(Bundle bundle) {

        String displayName = "";

        // A failing lookup is ignored and leaves the name empty, which falls into the
        // unknown-contact branch.
        try {
            displayName = AppUtils.getContactName(context, mobileNumber);
        } catch (Exception e) {
        }

        // The contact counts as unknown when the name is empty or null, is the text "null", or
        // starts with a digit; isEmpty is checked first, so charAt(0) never sees an empty string.
        if (TextUtils.isEmpty(displayName) || displayName.equalsIgnoreCase("null") || ("" + displayName.charAt(0)).matches("[0-9]+")) {

            // Unknown contacts show the number as the name and always use the image view: the
            // contact photo on a transparent shape, or else a default user icon on the filled
            // shape.
            Bitmap photo = AppUtils.loadContactPhoto(context, mobileNumber);

            tagText.setVisibility(View.GONE);
            tagImage.setVisibility(View.VISIBLE);
            nameText.setText("" + mobileNumber);

            if (photo == null) {

                tagImage.setImageResource(R.drawable.ic_user);
                tagImage.setBackgroundResource(R.drawable.shape_history_log_name);

            } else {

                tagImage.setImageBitmap(photo);
                tagImage.setBackgroundResource(R.drawable.shape_history_log_name_transparent);
            }
        } else {

            Bitmap photo = AppUtils.loadContactPhoto(context, mobileNumber);
            nameText.setText(displayName);

            // A known contact without a photo shows the upper-cased first character of the name
            // instead of an image.
            if (photo == null) {

                tagText.setVisibility(View.VISIBLE);
                tagImage.setVisibility(View.GONE);

                tagText.setText(("" + displayName.charAt(0)).toUpperCase());

            } else {

                tagText.setVisibility(View.GONE);
                tagImage.setVisibility(View.VISIBLE);
                tagImage.setImageBitmap(photo);
                tagImage.setBackgroundResource(R.drawable.shape_history_log_name_transparent);
            }
        }

        totalDurationText.setText("" + FormatUtils.formatDuration(bundle.getLong("total_call_usage")));
        incomingText.setText("" + FormatUtils.formatDuration(bundle.getLong("total_incoming")));
        outgoingText.setText("" + FormatUtils.formatDuration(bundle.getLong("total_outgoing")));

        // Both values are narrowed from long to int for the bar.
        callUsageBar.setMax((int) maxUsage);
        callUsageBar.setProgress((int) bundle.getLong("total_call_usage"));

        // Mode 1 shows the start day and short month, mode 2 shows the start and end in that form
        // joined by a dash, and mode 3 shows the start's short month and year, all in the default
        // locale.
        if (dateMode == 1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM");
            String beginDateString = simpleDateFormat.format(startDate);
            dateText.setText("" + beginDateString);
        } else if (dateMode == 2) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM");
            String beginDateString = simpleDateFormat.format(startDate);
            String endDateString = simpleDateFormat.format(endDate);
            dateText.setText(beginDateString + "-" + endDateString);
        } else if (dateMode == 3) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yyyy");
            String beginDateString = simpleDateFormat.format(startDate);
            dateText.setText("" + beginDateString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_call_usage, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        readArguments(getArguments());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FacebookSdk.getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("value", "screen_view");
        mFirebaseAnalytics.logEvent("screen_view_cont_card", bundle);
        bindViews(rootView);
        setClickListeners(rootView);

        // Must come before updateViews so that the bar's maximum is known when it is set.
        updateUsageRange(startDate, endDate, dateMode);
        updateViews(getArguments());
    }

    // mode: 1 = daily, 2 = weekly, 3 = monthly
    public void updateUsageRange(Date startDate, Date endDate, int mode) {
        if (mode == 1) {
            maxUsage = computeCallDuration(startDate, endDate, UsagePeriod.DAILY);
        } else if (mode == 2) {
            maxUsage = computeCallDuration(startDate, endDate, UsagePeriod.WEEKLY);
        } else if (mode == 3) {
            maxUsage = computeCallDuration(startDate, endDate, UsagePeriod.MONTHLY);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == inviteButton) {
            // Shares the app link with the default text and logs the click.
            AppUtils.shareAppLink(context, getString(R.string.txt_share_as_defualt));
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FacebookSdk.getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("value", "btn_click");
            mFirebaseAnalytics.logEvent("click_invite", bundle);
        } else if (v == shareButton) {
            // Without storage permission this only requests WRITE_EXTERNAL_STORAGE with request
            // code 100 and does not share; the click is logged either way.
            if (PermissionUtils.hasStoragePermission(context)) {
                shareCallUsage();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FacebookSdk.getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("value", "btn_click");
            mFirebaseAnalytics.logEvent("click_share", bundle);
        }
    }
}
