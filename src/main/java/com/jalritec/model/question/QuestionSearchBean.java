/*
 * Wraps one row of question search results: a question, a teacher, or a bare type marker such as
 * Type_Null_Tip or Type_Teacher_Tip.
 */
package com.jalritec.model.question;

public class QuestionSearchBean {
    public static final int Type_Null_Tip = 12;
    public static final int Type_Teacher_Tip = 13;
    public QuestionBean question;
    public QuestionBean.TeacherBean teacher;
    public int type;

    /**
     * Only this constructor sets type; the others leave it 0. Example: new
     * QuestionSearchBean(Type_Teacher_Tip) has no question or teacher and type 13.
     */
    public QuestionSearchBean(int type) {
        this(null, null);
        this.type = type;
    }

    public QuestionSearchBean() {
        this(null, null);
    }

    public QuestionSearchBean(QuestionBean question) {
        this(question, null);
    }

    public QuestionSearchBean(QuestionBean.TeacherBean teacher) {
        this(null, teacher);
    }

    public QuestionSearchBean(QuestionBean question, QuestionBean.TeacherBean teacher) {
        this.question = question;
        this.teacher = teacher;
    }
}
