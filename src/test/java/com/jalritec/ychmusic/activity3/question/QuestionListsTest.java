/*
 * Robolectric tests of the question screens. Each test starts the host, opens a screen with
 * AppHost.launch and waits with AppHost.await for server data to reach the screen, then checks
 * rows and the activity a click starts. Rows are read straight from the
 * RecyclerHeaderFooterAdapter's data and cast to QuestionBean or QuestionSearchBean, so assertions
 * compare titles and names rather than rendered views. rows and withText serve the search test.
 * The last test calls AppHost.signIn before each launch, because the student and teacher screens
 * it compares differ by the signed-in account.
 */
package com.jalritec.ychmusic.activity3.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionSearchBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.zennerel.yinyueba.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The question lists: the hot questions, the search with its recommendations, and the user's own questions. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListsTest {
    @Before
    public void setUp() throws Exception {
        // Called before each test and ahead of any launch, so every test begins with the host
        // started.
        AppHost.appStarted();
    }

    /** Answered questions, most bought first; the search entry shows the configured hint. */
    @Test
    public void hotQuestionsAreListedMostBoughtFirst() throws Exception {
        QuestionsFragment screen = AppHost.launch(QuestionsFragment.class, null).get();
        RecyclerView list = screen.findViewById(R.id.rlist);
        // All three must hold before the list is read: more than one item, the search hint and a
        // purchase count row, so both the data and the header are bound; 10 is the limit handed to
        // await.
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() > 1
                && AppHost.screenText(screen).contains("搜索问题或老师") && AppHost.screenText(screen).contains("· 2人购买"), 10));
        List<String> titles = new ArrayList<>();
        // getData is read in adapter order, and each entry is cast to QuestionBean, so an entry of
        // any other type fails the test with a ClassCastException.
        for (Object question : ((RecyclerHeaderFooterAdapter<?>) list.getAdapter()).getData()) {
            titles.add(((QuestionBean) question).title);
        }
        // waiting and rejected questions are not in the list
        assertEquals(Arrays.asList("练琴时手指总是发抖怎么办？", "第二条跳音怎么练才干净？", "手腕总是塌下去怎么办？", "古筝左手按音总是不准"), titles);

        // getNextStartedActivity returns the intent this screen started last and takes it off the
        // shadow's queue.
        screen.findViewById(R.id.ll_search).performClick();
        assertEquals(QuestionSearchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Before typing: recommended questions and teachers; a keyword finds questions by title and teachers by their tags. */
    @Test
    public void searchFindsQuestionsAndTeachers() throws Exception {
        QuestionSearchActivity screen = AppHost.launch(QuestionSearchActivity.class, null).get();
        RecyclerView list = screen.findViewById(R.id.rlist);
        // The teacher tip row comes after the recommended questions, so waiting for it means the
        // whole list has loaded before the exact comparison below.
        assertTrue(AppHost.await(() -> rows(list).contains("推荐老师"), 10));
        // Before any query: three recommended questions, then the tip row and one recommended
        // teacher, as rows() renders them.
        assertEquals(Arrays.asList("练琴时手指总是发抖怎么办？", "第二条跳音怎么练才干净？", "手腕总是塌下去怎么办？", "推荐老师", "王老师"), rows(list));

        SearchView search = screen.findViewById(R.id.search_view);
        // Passing false sets the text without submitting, so the list must update from the text
        // change alone.
        search.setQuery("古筝", false);
        // A keyword that matches a question title leaves only that question, with no tip or
        // teacher rows.
        assertTrue(AppHost.await(() -> rows(list).equals(Arrays.asList("古筝左手按音总是不准")), 10));

        search.setQuery("乐理", false);
        // A keyword that matches no question gives the no-result row, then the tip and the teacher
        // matched by tag.
        assertTrue(AppHost.await(() -> rows(list).equals(Arrays.asList("没有找到相关的问题", "推荐老师", "王老师")), 10));
        // withText searches the whole decor view and returns the first shown view with exactly
        // this text.
        withText(screen.getWindow().getDecorView(), "求教").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PFAskQuestionActivity.class.getName(), next.getComponent().getClassName());
        // The default 0 is returned if the extra is missing, so it cannot pass for the expected id
        // 2.
        assertEquals(2, next.getIntExtra("INTENT_PARAM_TEACHER_ID", 0));
    }

    /** The search list's rows: a question's title, a teacher's name, or the text of a tip row. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (Object row : ((RecyclerHeaderFooterAdapter<?>) list.getAdapter()).getData()) {
            QuestionSearchBean bean = (QuestionSearchBean) row;
            // The label is picked by what the bean holds: a question gives its title and a teacher
            // its nickname; otherwise the type decides. For example, a bean with neither and type
            // Type_Teacher_Tip becomes the tip text, and any other type becomes the no-result
            // text.
            rows.add(bean.question != null ? bean.question.title : bean.teacher != null ? bean.teacher.nickname
                    : bean.type == QuestionSearchBean.Type_Teacher_Tip ? "推荐老师" : "没有找到相关的问题");
        }
        return rows;
    }

    /** A student sees the questions they asked; a teacher also the ones asked to them, on a second tab. */
    @Test
    public void myQuestionsShowWhatWasAskedAndWhatWasAskedOfMe() throws Exception {
        AppHost.signIn("13800000001", "123456");
        QuestionActivity student = AppHost.launch(QuestionActivity.class, null).get();
        // The screen reads the signed-in account, so signIn must come before this launch.
        assertTrue(AppHost.await(() -> AppHost.screenText(student).contains("如何读懂五线谱上的装饰音？"), 10));
        String text = AppHost.screenText(student);
        assertTrue(text.contains("待回答"));
        assertTrue(text.contains("已完成"));
        // A question the student did not ask must not be listed.
        assertFalse(text.contains("古筝左手按音总是不准"));
        // The tab bar stays hidden for a student.
        assertEquals(View.GONE, student.findViewById(R.id.rg_title).getVisibility());

        // A new screen is launched after switching accounts; the student screen keeps its own
        // data.
        AppHost.signIn("13800000002", "123456");
        QuestionActivity teacher = AppHost.launch(QuestionActivity.class, null).get();
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.rg_title).getVisibility());
        teacher.findViewById(R.id.rb_answered).performClick();
        // Clicking the second tab's button moves the pager to page 1.
        assertEquals(1, ((ViewPager) teacher.findViewById(R.id.vp_content)).getCurrentItem());
        assertTrue(AppHost.await(() -> AppHost.screenText(teacher).contains("小提琴换把时音总是偏高"), 10));
        text = AppHost.screenText(teacher);
        // The trailing newline makes the name end a line of screen text instead of only appearing
        // inside a longer string.
        assertTrue(text.contains("李同学\n"));
        assertTrue(text.contains("已拒绝"));
        assertTrue(text.contains("小明\n"));
    }

    /**
     * Depth-first search for a shown TextView whose text equals text exactly. Children are visited
     * in order and the first match wins; null comes back if none matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // The loop runs only for a ViewGroup; for any other view the condition fails at once.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
