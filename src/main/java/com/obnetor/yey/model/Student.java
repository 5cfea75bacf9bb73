/*
 * Adds nothing to User but test factories. testData_stu fills one student, and testData_stus calls
 * it five times for distinct objects, giving uids 0 to 4 and appending the index to each name,
 * e.g. uid 2 gets "_2".
 */
package com.obnetor.yey.model;

import java.util.ArrayList;
import java.util.List;

public class Student extends User {
    public Student() {
        super();
    }

    public static Student testData_stu() {
        Student stu = new Student();
        stu.uid = 10;
        stu.name = "刘小小";
        stu.sfz = "420701201503021234";
        stu.sex = 0;

        return stu;
    }

    public static List<Student> testData_stus() {
        List<Student> stus = new ArrayList<Student>();
        for (int i=0; i<5; ++i) {
            Student stu = testData_stu();
            stu.uid = i;
            stu.name = String.format("%s_%s", stu.name, i);
            stus.add(stu);
        }
        return stus;
    }
}
