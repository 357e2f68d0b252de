package com.jalritec.model.question;

import java.util.List;

/**
 * The question configuration from the server ("/question/conf"): the search box's placeholder and
 * the questions and teachers recommended before a search. The last loaded configuration is kept
 * for the whole process, so the search screen asks the server for it only once.
 */
public class QuestionConfBean {

    private static QuestionConfBean instance;

    public Search search;

    public static QuestionConfBean getInstance() {
        return instance;
    }

    public static void setInstance(QuestionConfBean conf) {
        instance = conf;
    }

    public static class Search {

        public String placeholder;

        public Commend commend;
    }

    public static class Commend {

        public List<QuestionBean> questions;

        public List<QuestionBean.TeacherBean> teachers;
    }
}
