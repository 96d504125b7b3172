/*
 * Shows an app information dialog. It inflates the app_info_dialog layout into an AlertDialog,
 * gives it a custom window animation and a transparent background, and then wires up the views in
 * setupViews before the dialog is returned. One pressable label dims while touched and closes the
 * dialog. The email label hands off to the host activity's feedback method, and the developer
 * label opens a web page; both log an analytics action. The content label is filled with a fixed
 * HTML description. The email handler casts the host to MainActivity, so this dialog only works
 * when MainActivity hosts it.
 */
package com.telvadex.hsk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.GoogleAnalytic;

public class AppInfoDialogFragment extends AppCompatDialogFragment {

    public AppInfoDialogFragment() {
    }

    /**
     * The Bundle is empty, and nothing in this class reads values from it.
     */
    public static AppInfoDialogFragment newInstance() {
        AppInfoDialogFragment fragment = new AppInfoDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing null as the root means the layout's root view gets no parent layout params here,
        // because the AlertDialog becomes its container through setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.app_info_dialog, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                .create();
        // This is set on the window attributes before the dialog is shown, so the enter and exit
        // transitions use R.style.DialogAnimation.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // A transparent window background leaves only the inflated layout's own background drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Views are wired before the dialog is returned, so the listeners are in place by the time
        // the dialog is shown.
        setupViews(dialogView);

        return dialog;
    }

    private void setupViews(View view) {

        TextView start = (TextView) view.findViewById(R.id.info_start);
        // Dim the button while pressed and close the dialog on release
        start.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN is what keeps the later MOVE and UP events coming
                // to this listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);
                        return true;
                    }
                    // The dismiss happens on every ACTION_UP, wherever the finger is lifted,
                    // because the listener does no bounds check.
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1f);
                        dismiss();

                        return true;
                    }
                    // When a parent takes over the gesture, the alpha is restored and the dialog
                    // stays open.
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                        return false;
                    }
                    default:
                        break;
                }
                // Other actions, such as ACTION_MOVE, are consumed without any change.
                return true;

            }
        });

        TextView email = (TextView) view
                .findViewById(R.id.email);
        // Html.fromHtml turns the anchor into styled link text, and the click listener below does
        // the actual work.
        email
                .setText(Html
                        .fromHtml("Email: <a href = \"mailto:\">support@examplesoft.example </a>"));
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).feedback();
                // The tracker is a static field on MainActivity, shared by all screens that log
                // events.
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Thông Tin Ứng Dụng Screen",
                        "Press Email Link","support@examplesoft.example");
            }
        });

        TextView website = (TextView) view.findViewById(R.id.company);
        website.setText(Html
                .fromHtml("Nhà phát triển: <a href = \"www.examplesoft.example\">ExampleSoft</a>"));
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI lets the system choose a browser, and startActivity
                // throws ActivityNotFoundException if no app can handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.examplesoft.example"));
                startActivity(intent);
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Thông Tin Ứng Dụng Screen",
                        "Press Website Link","www.examplesoft.example");
            }
        });

        // The description is a fixed string, so it is the same whatever content the app has
        // loaded.
        TextView description = (TextView) view.findViewById(R.id.content);


        // Html.fromHtml renders the <b>, <br/> and &bull; markup as bold text, line breaks and
        // bullets.
        description.setText(Html.fromHtml("<b>Luyện thi HSK</b> - ứng dụng tốt nhất để thực hành các kỹ năng tiếng Trung của bạn trước khi thực hiện bài thi thực tế." +
                "<br/>Bạn muốn đến Trung Quốc để du học hay làm việc? Chìa khóa để mở cánh cửa ước mơ này chính là chứng chỉ HSK (Hanyu Shuiping Kaoshi – 汉语水平考试). " +
                "Nó là căn cứ để các trường học tại Trung Quốc nhận lưu học sinh quốc tế và để các công ty, tổ chức tuyển dụng nhân viên." +
                "<br/>Bạn muốn tham gia các khóa học HSK nhưng không đủ khả năng hoặc không có thời gian? " +
                "Bạn muốn kiểm tra trình độ của mình trước khi bước vào kì thi thực tế? Đừng lo lắng, <b>Luyện thi HSK</b> sẽ giải quyết vấn đề đó cho bạn. " +
                "Tải về ứng dụng của chúng tôi ngay bây giờ và luyện thi HSK ... MIỄN PHÍ!" +
                "<br/>Với hơn 1000 câu hỏi có sẵn, bạn sẽ có cơ hội để thực hành tất cả các kiểm tra mẫu ở cả 6 cấp độ. " +
                "Ứng dụng của chúng tôi chuẩn bị các kỹ năng cần thiết cho bạn để bạn sẽ không gặp khó khăn trong việc thực hiện các bài thi thực tế." +
                "<br/><br/><b>Tính năng, đặc điểm:</b>" +
                "<br/>&bull; Đề thi: Miễn phí truy cập vào hàng trăm câu hỏi của 6 cấp độ đề thi" +
                "<br/>&bull; Lượng từ vựng khủng với đầy đủ phiên âm, ý nghĩa cho cả 6 cấp độ" +
                "<br/>&bull; Những thông tin cần biết về HSK và lời khuyên hữu dụng giúp bạn đạt kết quả tốt hơn" +
                "<br/>&bull; Kết quả các bài thi đều được lưu lại với đầy đủ đáp án để theo dõi sự tiến bộ của bạn" +
                "<br/><br/>" +
                "Ngoài ra, chúng tôi còn liên tục cập nhật dữ liệu mới để bạn không ngừng bổ sung kiến thức cho mình. " +
                "Vậy còn chờ gì nữa, tải <b>Luyện thi HSK</b> ngay hôm nay để cầm chắc chứng chỉ HSK trong tay nào!" +
                "<br/><br/>Mọi thông tin phản hồi xin gửi đến email: support@examplesoft.example" +
                "<br/><br/>Chân thành cảm ơn!" +
                "<br/>EXAMPLESOFT TEAM!"));
    }

}
