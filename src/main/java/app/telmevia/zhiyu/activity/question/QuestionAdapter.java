/*
 * Fills a list of questions into rows. Each row shows the question text, up to two tags, an answer
 * count, an optional expert reply as text or as a playable voice clip, and a quote card loaded
 * from the server at position 2. Callers fill the list with clear, add or addAll and then refresh
 * the view. getView binds a row and wires taps that open a tag search, or AnswerActivity for the
 * question. Voice playback state is shared by all rows: startPlaying stops the previous clip
 * first, and mHandler resets the state when the helper reports that playback has ended.
 */
package app.telmevia.zhiyu.activity.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.question.bean.ExpertReply;
import app.telmevia.zhiyu.activity.question.bean.Question;
import app.telmevia.zhiyu.activity.question.bean.Rhesis;
import app.telmevia.zhiyu.util.CCPHelper;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSONObject;
import com.hisun.phone.core.voice.model.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Backing list. getList returns this same object. clear, add and addAll do not notify the
     * view, so callers must call notifyDataSetChanged afterwards.
     */
    private List<Question> mQuestionList = new ArrayList<>();

    public QuestionAdapter(Context context) {
        super();
        this.context = context;
    }

    public void clear() {
        mQuestionList.clear();
    }

    public void add(Question question) {
        mQuestionList.add(question);
    }

    public void addAll(Collection<Question> collection) {
        mQuestionList.addAll(collection);
    }

    public List<Question> getList() {
        return mQuestionList;
    }

    @Override
    public int getCount() {
        return mQuestionList.size();
    }

    @Override
    public Object getItem(int position) {
        return mQuestionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot be used to tell rows apart.
        return 0;
    }
    /**
     * When false, the quote card is hidden at the end of getView even if a quote is loaded.
     */
    private boolean showRhesis;
    public void setShowRhesis(boolean showRhesis){
        this.showRhesis = showRhesis;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled: a view is inflated and its children looked up only once, then kept in
        // a ViewHolder set as the tag. Every branch below must set the visibilities it relies on,
        // or a reused row keeps the previous row's state.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_question, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.contentTextView = (TextView) view.findViewById(R.id.questionContent);
            viewHolder.bestTextView = (TextView) view.findViewById(R.id.questionBest);
            viewHolder.tagTextView = (TextView) view.findViewById(R.id.questionTag);
            viewHolder.tagTextView1 = (TextView) view.findViewById(R.id.questionTag1);
            viewHolder.questionAnswerCount = (TextView) view.findViewById(R.id.questionAnswerCount);
            viewHolder.expertReply = (LinearLayout) view.findViewById(R.id.expertReply);
            viewHolder.questionAnswerContent = (TextView) view.findViewById(R.id.questionAnswerContent);
            viewHolder.llVoice = (LinearLayout) view.findViewById(R.id.llVoice);
            viewHolder.voiceBg = view.findViewById(R.id.voiceBg);
            view.setTag(viewHolder);

            viewHolder.rhesis = view.findViewById(R.id.rhesis);
            viewHolder.content = (TextView) view.findViewById(R.id.content);
            viewHolder.origin = (TextView) view.findViewById(R.id.origin);

        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final Question question = mQuestionList.get(position);
        viewHolder.contentTextView.setText(question.getContent().trim());
        String tags = question.getTag();
        String[] tagArray = null;
        // Tags arrive as one space-separated string. For example, "A B" splits to ["A","B"]: "B"
        // goes in the main label and "A" in tagTextView1. A single tag "A" fills only the main
        // label.
        if (!TextUtils.isEmpty(tags)) {
            tagArray = tags.split(" ");
        }
        if(!TextUtils.isEmpty(tags) &&  tagArray != null){

            if (tagArray.length < 2) {
                viewHolder.tagTextView.setText(tagArray[0]);
                viewHolder.tagTextView1.setVisibility(View.GONE);
            }  else {
                viewHolder.tagTextView.setText(tagArray[1]);
                viewHolder.tagTextView1.setText(tagArray[0]);
                viewHolder.tagTextView1.setVisibility(View.VISIBLE);
            }
        }else{
            viewHolder.tagTextView.setText("");
            viewHolder.tagTextView1.setVisibility(View.GONE);
        }
        // Every "%s" in the string resource is replaced with the answer count. replaceAll treats
        // the count as a regex replacement string.
        viewHolder.questionAnswerCount.setText(context.getString(R.string.question_answer_count).replaceAll("%s", question.getAnswerCount()));

        // The listeners below capture this array; it is null when the question has no tags, and
        // then the empty tag label opens nothing.
        final String[] rowTags = tagArray;
        // The best label searches by the localized best tag and also passes the question type; the
        // tag labels pass only the tag.
        viewHolder.bestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuestionSearchActivity.class);
                intent.putExtra("intentQuestionTag", context.getString(R.string.tag_best));
                intent.putExtra("intentQuestionType", question.getType());
                context.startActivity(intent);
            }
        });
        viewHolder.tagTextView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuestionSearchActivity.class);
                intent.putExtra("intentQuestionTag", rowTags[0]);
                context.startActivity(intent);
            }
        });
        viewHolder.tagTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowTags == null) {
                    return;
                }
                Intent intent = new Intent(context, QuestionSearchActivity.class);
                if (rowTags.length > 1) {
                    intent.putExtra("intentQuestionTag", rowTags[1]);
                } else {
                    intent.putExtra("intentQuestionTag", rowTags[0]);
                }
                context.startActivity(intent);
            }
        });
        // Type 1 hides the best label; any other type shows it.
        switch (question.getType()) {
            case 1:
                viewHolder.bestTextView.setVisibility(View.GONE);
                break;
            default:
                viewHolder.bestTextView.setVisibility(View.VISIBLE);
                break;
        }

        final ExpertReply expertReply = question.getExpertReply();
        // A reply is shown only for type "1" with text content, or for type "2" with an
        // attachment. Text replies get a fixed prefix.
        if (expertReply == null || TextUtils.isEmpty(expertReply.getType())) {
            viewHolder.expertReply.setVisibility(View.GONE);
        } else {
            if ("1".equals(expertReply.getType()) && !TextUtils.isEmpty(expertReply.getContent())) {
                viewHolder.expertReply.setVisibility(View.VISIBLE);
                viewHolder.questionAnswerContent.setVisibility(View.VISIBLE);
                viewHolder.llVoice.setVisibility(View.GONE);
                viewHolder.questionAnswerContent.setText("顾问回复：" + expertReply.getContent());
            }
            if ("2".equals(expertReply.getType()) && !TextUtils.isEmpty(expertReply.getAttachment())) {
                viewHolder.expertReply.setVisibility(View.VISIBLE);
                viewHolder.questionAnswerContent.setVisibility(View.GONE);
                viewHolder.llVoice.setVisibility(View.VISIBLE);
                TextView tvVoiceTime = (TextView) viewHolder.llVoice.findViewById(R.id.tvVoiceTime);
                // The duration is shown with a trailing double quote as the seconds mark, e.g.
                // time 12 gives 12".
                tvVoiceTime.setText(expertReply.getTime() + "\"");

                // Starts the download as soon as the row is bound, so the clip can be on disk
                // before the user taps it.
                downloadPlay(expertReply);
                viewHolder.llVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(expertReply.getAttachment())) {
                            // Builds the same underscore-named local path that downloadPlay writes
                            // to. A tap does nothing until that file exists.
                            String filename = UserUtils.VOICE_PATH + "/" + expertReply.getAttachment().replaceAll("/", "_");
                            if (new File(filename).exists()) {
                                // Tapping the clip that is playing stops it, after re-running
                                // downloadPlay, which queues nothing because the file exists.
                                // Tapping any other clip records it in mPlayingFile and starts it,
                                // and startPlaying stops the previous clip.
                                if (mIsPlaying && mPlayingFile.equals(expertReply.getAttachment())) {
                                    downloadPlay(expertReply);
                                    QuestionAdapter.this.stopPlaying();
                                } else {
                                    mPlayingFile = expertReply.getAttachment();
                                    ImageView imageView = (ImageView) viewHolder.llVoice.findViewById(R.id.ivVoicePlay);
                                    startPlaying(imageView, filename);
                                }
                            }
                        }
                    }
                });
            }
        }
        // Hidden first, so a recycled row at any other position never shows the quote.
        viewHolder.rhesis.setVisibility(View.GONE);
        // Only the row at position 2 carries the quote. If none is loaded, a fetch starts, and its
        // callback calls notifyDataSetChanged so this row is bound again with the quote. Each bind
        // of this row before the reply arrives starts another fetch.
        if(position == 2){
            if(rhesis == null){
                getRhesis();
                viewHolder.rhesis.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }else{

                viewHolder.rhesis.setVisibility(View.VISIBLE);
                viewHolder.content.setText(rhesis.getContent());
                viewHolder.origin.setText(rhesis.getOrigin());
                viewHolder.rhesis.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        }
        // When playback is not running, puts the still icon back on the last animated view, e.g.
        // after playVoiceMsg threw in startPlaying and left the animation on.
        if (!mIsPlaying && mLastPlayVoice != null) {
            mLastPlayVoice.setImageResource(R.drawable.voice_right3);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any playing clip before the answer screen opens.
                stopPlaying();
                Intent intent = new Intent(context, AnswerActivity.class);
                intent.putExtra("intentQuestionId", question.getId());
                context.startActivity(intent);
            }
        });
        if(!showRhesis){
            viewHolder.rhesis.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Holds the child views of one row layout, so getView looks them up only when it inflates.
     */
    class ViewHolder {
        TextView contentTextView;
        TextView bestTextView;
        TextView tagTextView;
        TextView tagTextView1;
        TextView questionAnswerCount;
        LinearLayout expertReply;
        TextView questionAnswerContent;
        LinearLayout llVoice;
        View voiceBg;

        // rhesis
        View rhesis;
        TextView content;
        TextView origin;

    }
    /**
     * Drops the cached quote so that the next bind of position 2 fetches a new one.
     */
    public void clearRhesis() {
        rhesis = null;

    }

    private Rhesis rhesis;
    /**
     * Requests one quote ("count" = 1) and keeps the first item of the "rhesis" array. An error or
     * an empty reply leaves rhesis null, so a later bind tries again. The context is cast to
     * Activity for the request, so the adapter needs an Activity.
     */
    private void getRhesis() {
        String url = UrlUtils.getUrl(context, R.string.url_articles_rhesis);
        Map<String, String> params = new HashMap<>();
        params.put("count", "1");
        TaskUtils.httpGet((Activity) context, url, params, new TaskUtils.Callback() {

            @Override
            public void error(int errorCode) {
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                if (response != null && response.object != null) {
                    List<Rhesis> list = TaskUtils.toList("rhesis", (JSONObject)response.object,  Rhesis.class);
                    if(list != null && list.size() >=1){
                        rhesis = list.get(0);
                        if(rhesis != null){
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        }


    /**
     * Icon of the clip now or last animated. stopPlaying sets it back to the still image and
     * clears it.
     */
    private ImageView mLastPlayVoice;
    private boolean mIsPlaying = false;
    private String mPlayingFile = "";
    private AnimationDrawable mAnimationDrawable;

    /**
     * Calls stopPlaying first, so the previous clip's sound and animation end before the new clip
     * starts. mIsPlaying becomes true only if playVoiceMsg does not throw; the animation runs
     * either way. The handler is registered on each start so that the finish message reaches this
     * adapter.
     */
    private void startPlaying(ImageView imageView, String filename) {
        stopPlaying();

        imageView.setImageResource(R.anim.voice_right);
        mAnimationDrawable = (AnimationDrawable) imageView.getDrawable();
        mAnimationDrawable.start();
        mLastPlayVoice = imageView;
        try {
            CCPHelper.getInstance().getDevice().playVoiceMsg(filename, UserUtils.getVoicePlayMethod());
            mIsPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        CCPHelper.getInstance().setHandler(mHandler);
    }

    /**
     * Does nothing unless an animation was started. The device is told to stop only while a clip
     * is marked as playing; after that, all playback state is cleared.
     */
    public void stopPlaying() {
        if (mAnimationDrawable != null) {
            if (mIsPlaying) {
                try {
                    CCPHelper.getInstance().getDevice().stopVoiceMsg();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mAnimationDrawable.stop();
            mLastPlayVoice.setImageResource(R.drawable.voice_right3);
            mLastPlayVoice = null;
            mAnimationDrawable = null;
            mIsPlaying = false;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The helper posts this when playback ends; the adapter then
                // resets its state.
                case CCPHelper.WHAT_ON_PLAY_VOICE_FINISHING:
                    stopPlaying();
                    break;
            }
        }
    };

    /**
     * Creates the voice folder if needed, then queues a download of the attachment, appended to a
     * fixed host, into the underscore-named file that playback reads. Nothing is queued when that
     * file already exists.
     */
    private void downloadPlay(ExpertReply expertReply) {
        if (expertReply != null && !TextUtils.isEmpty(expertReply.getAttachment())) {
            File filePath = new File(UserUtils.VOICE_PATH);
            if(!filePath.exists()){
                filePath.mkdirs();
            }
            String filename = UserUtils.VOICE_PATH + "/" + expertReply.getAttachment().replaceAll("/", "_");
            if (!new File(filename).exists()) {
                ArrayList<DownloadInfo> dLoadList = new ArrayList<>();
                dLoadList.add(new DownloadInfo("http://s1.media.example" + expertReply.getAttachment(), filename, false));
                CCPHelper.getInstance().getDevice().downloadAttached(dLoadList);
            }
        }
    }
}
