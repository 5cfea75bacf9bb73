/*
 * Holds the signed-in account's profile and its linked children, filled from server JSON. The
 * static reader copies keys into the shared App.user object. It reads role first, because school
 * and teacher keys are only read for those roles. ajaxGetMyStudents fetches the child list over
 * HTTP and passes the array to readStusFromServerJson, which rebuilds students and, for a parent,
 * picks a current child. The lookup helpers then read App.user.students, and bindIMAccount
 * registers a role-and-uid ID with the push service and records the outcome in bind2ImOk.
 */
package com.obnetor.yey.model;

import com.alibaba.sdk.android.push.CommonCallback;
import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Values compared against role, which is read from the integer "role" key; role keeps -1 until
     * a value has been read.
     */
    public static final int School = 1;
    public static final int Teacher = 2;
    public static final int Student = 3;
    public static final int Parent = 4;
    public long lastSyncTime = -1;
    public int role = -1;
    public int state = 0;    //用户状态： 0 正常 ; 1 冻结
    public String name;

    //用户的唯一id
    public int uid = -1;
    public String account;    //用户的登录账号
    public String avatar;
    public String sfz;        //身份证号
    public int sex = -1;      //性别： 1 男 ； 0 女
    public Date birthday;
    public String mobile;
    public String address;
    public Date regTime;

    //教工和家长才会有这些相关信息
    public List<Student> students;  //后代

    //校园相关信息 ------------------------
    public String school;    //学校名称
    /**
     * These ids stay -1 until read; readUserFromServerJson fills schoolId only for the Teacher
     * role.
     */
    public int schoolId = -1;      //用户所在（负责）的学校ID
    public int gradeId = -1;       //用户所在（负责）的年纪ID
    public int classId = -1;       //用户所在（负责）的班级ID
    /**
     * Set only for the School role, and true only when "sadmin" is exactly 1.
     */
    public boolean superAdmin = false;
    public String grade;     //所在年纪名称
    public String cls;       //所在班级名称

    //教工(职工)相关信息 ------------------------
    public int sectionId = -1;     //用户所在（负责）的部门ID 默认是没有部门职责限制的
    public String section;   //所在部门名称
    /**
     * Like sectionId, filled only for the Teacher role.
     */
    public int positionId = -1;    //用户所在（负责）的岗位ID
    public String position;  //所在岗位名称

    //Parent 相关信息 ---------------------------------
    public int curChildId = -1;   //当前选中的后代uid, 使用者有变时这个值也应该变

    //学校信息 ---------------------------------------
    public String phone;      //负责人的手机
    /**
     * These school fields, like phone and superAdmin, are read only when role is School.
     */
    public String ztsbm;
    public String byxkz;
    public String xydmz;
    public String frsfz;
    public String frname;

    //扩展字段
    public String ext1;     //存放json文本
    public int ext2 = 0;
    public String ext3;

    //在线IM账号绑定与否的状态
    public boolean bind2ImOk = false;


    /**
     * Filled by readUserFromServerJson for any role. byxx comes from the key "xx", and the others
     * come from keys that match their own names.
     */
    public String byxx;
    public String rzbj;
    public String yydj;
    public String xqtc;
    public String bjgw;
    public String yngw;
    public String xl;
    public String zy;

    /**
     * Read with getInt, so a non-numeric value ends the rest of the JSON read.
     */
    public int rzrq;

    public String gx;


    public User() {
    }

    public User(int _uid, String _name) {
        this.uid = _uid;
        this.name = _name;
    }

    public boolean isSchool() {
        return (this.role == School);
    }

    public boolean isTeacher() {
        return (this.role == Teacher);
    }

    public boolean isParent() {
        return (this.role == Parent);
    }

    /**
     * Copies keys from a server user object into App.user, not into a new instance, so a field
     * whose key is absent keeps its earlier value. From name onward, a key is also skipped when
     * Funcs.isNull reports its value as null. Any JSONException, such as a string where getInt
     * expects a number, ends the read at that key: fields before it are updated and fields after
     * it are left unchanged.
     */
    public static void readUserFromServerJson(JSONObject jsonUser) {

        try {
            if (jsonUser.has("xx")) {
                App.user.byxx = jsonUser.getString("xx");
            }

            //rzbj
            if (jsonUser.has("rzbj")) {
                App.user.rzbj = jsonUser.getString("rzbj");
            }
            //yydj
            if (jsonUser.has("yydj")) {
                App.user.yydj = jsonUser.getString("yydj");
            }
            //xqtc
            if (jsonUser.has("xqtc")) {
                App.user.xqtc = jsonUser.getString("xqtc");
            }
            //bjgw
            if (jsonUser.has("bjgw")) {
                App.user.bjgw = jsonUser.getString("bjgw");
            }
            //yngw
            if (jsonUser.has("yngw")) {
                App.user.yngw = jsonUser.getString("yngw");
            }
            //xl
            if (jsonUser.has("xl")) {
                App.user.xl = jsonUser.getString("xl");
            }
            //zy
            if (jsonUser.has("zy")) {
                App.user.zy = jsonUser.getString("zy");
            }
            //rzrq
            if (jsonUser.has("rzrq")) {
                App.user.rzrq = jsonUser.getInt("rzrq");
            }
            //gx
            if (jsonUser.has("gx")) {
                App.user.gx = jsonUser.getString("gx");
            }
            //uid
            if (jsonUser.has("uid")) {
                App.user.uid = jsonUser.getInt("uid");
            }
            //role
            if (jsonUser.has("role")) {
                App.user.role = jsonUser.getInt("role");
            }
            //name
            if (jsonUser.has("name") && !Funcs.isNull(jsonUser.get("name"))) {
                App.user.name = jsonUser.getString("name");
            }

            //account
            if (jsonUser.has("account") && !Funcs.isNull(jsonUser.get("account"))) {
                App.user.account = jsonUser.getString("account");
            }
            //avatar
            if (jsonUser.has("avatar") && !Funcs.isNull(jsonUser.get("avatar"))) {
                App.user.avatar = jsonUser.getString("avatar");
            }
            //性别
            if (jsonUser.has("sex") && !Funcs.isNull(jsonUser.get("sex"))) {
                App.user.sex = jsonUser.getInt("sex");
            }
            //address
            if (jsonUser.has("address") && !Funcs.isNull(jsonUser.get("address"))) {
                App.user.address = jsonUser.getString("address");
            }
            //regTime
            if (jsonUser.has("regtime") && !Funcs.isNull(jsonUser.get("regtime"))) {
                // The value is read as an int and then converted by Funcs.longSec2Date.
                App.user.regTime = Funcs.longSec2Date(jsonUser.getInt("regtime"));
            }
            //身份证
            if (jsonUser.has("sfz") && !Funcs.isNull(jsonUser.get("sfz"))) {
                App.user.sfz = jsonUser.getString("sfz");
            }
            //birthday
            if (jsonUser.has("birthday") && !Funcs.isNull(jsonUser.get("birthday"))) {
                // The value must follow the yyyy-MM-dd pattern, for example "2015-03-08".
                App.user.birthday = Funcs.
                        parseGmtString2Date(jsonUser.getString("birthday"), "yyyy-MM-dd");
            }
            //mobile
            if (jsonUser.has("mobile") && !Funcs.isNull(jsonUser.get("mobile"))) {
                App.user.mobile = jsonUser.getString("mobile");
            }

            // The branch tests role as just read above, or as it was before if the key was absent,
            // so role must be parsed before this point.
            if (App.user.role == School) {
                //School / 负责人手机
                if (jsonUser.has("phone") && !Funcs.isNull(jsonUser.get("phone"))) {
                    App.user.phone = jsonUser.getString("phone");
                }
                //sadmin
                int sadmin = jsonUser.optInt("sadmin");
                App.user.superAdmin = (sadmin == 1);
                //ztsbm
                if (jsonUser.has("ztsbm") && !Funcs.isNull(jsonUser.get("ztsbm"))) {
                    App.user.ztsbm = jsonUser.getString("ztsbm");
                }
                //byxkz
                if (jsonUser.has("byxkz") && !Funcs.isNull(jsonUser.get("byxkz"))) {
                    App.user.byxkz = jsonUser.getString("byxkz");
                }
                //xydmz
                if (jsonUser.has("xydmz") && !Funcs.isNull(jsonUser.get("xydmz"))) {
                    App.user.xydmz = jsonUser.getString("xydmz");
                }
                //frsfz
                if (jsonUser.has("frsfz") && !Funcs.isNull(jsonUser.get("frsfz"))) {
                    App.user.frsfz = jsonUser.getString("frsfz");
                }
                //frname
                if (jsonUser.has("frname") && !Funcs.isNull(jsonUser.get("frname"))) {
                    App.user.frname = jsonUser.getString("frname");
                }
            } else if (App.user.role == Teacher) {
                //cls
                if (jsonUser.has("cls") && !Funcs.isNull(jsonUser.get("cls"))) {
                    App.user.cls = jsonUser.getString("cls");
                }
                //school ID
                if (jsonUser.has("schoolId") && !Funcs.isNull(jsonUser.get("schoolId"))) {
                    App.user.schoolId = jsonUser.getInt("schoolId");
                }
                //部门
                if (jsonUser.has("sectionId") && !Funcs.isNull(jsonUser.get("sectionId"))) {
                    App.user.sectionId = jsonUser.getInt("sectionId");
                }
                //岗位
                if (jsonUser.has("positionId") && !Funcs.isNull(jsonUser.get("positionId"))) {
                    App.user.positionId = jsonUser.getInt("positionId");
                }
                //School name
                if (jsonUser.has("school") && !Funcs.isNull(jsonUser.get("school"))) {
                    App.user.school = jsonUser.getString("school");
                }
                //部门
                if (jsonUser.has("section") && !Funcs.isNull(jsonUser.get("section"))) {
                    App.user.section = jsonUser.getString("section");
                }
                //岗位
                if (jsonUser.has("position") && !Funcs.isNull(jsonUser.get("position"))) {
                    App.user.position = jsonUser.getString("position");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties students at once, then sends a GET to /mystus on Const.server, but only for the
     * Parent or Teacher role; other roles are left with the cleared list and no request. The list
     * is refilled on the handler's callback, which runs after this method returns.
     * callbackInterface may be null. When set, it runs after a Code of 200 (with or without data),
     * after any exception while parsing, and on HTTP failure.
     */
    public void ajaxGetMyStudents(final Funcs.DelayCallbackInterface callbackInterface) {
        if (this.students != null) {
            this.students.clear();
        }
        if (this.role == Parent || this.role == Teacher) {
            App.eHttp.get(Funcs.combineUrl(Const.server, "/mystus"), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject jsonObject = Funcs.bytesToJson(responseBody);
                        int retCode = jsonObject.getInt("Code");

                        if (retCode == 200) {
                            if (jsonObject.has("data") && !Funcs.isNull(jsonObject.get("data"))) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                // An empty array skips the rebuild and leaves the list as cleared
                                // above.
                                if (jsonArray.length() > 0)
                                    readStusFromServerJson(jsonArray);
                            }
                            if (callbackInterface != null)
                                callbackInterface.onDelayFinished();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callbackInterface != null)
                            callbackInterface.onDelayFinished();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (callbackInterface != null)
                        callbackInterface.onDelayFinished();
                }
            });
        }
    }

    /**
     * Rebuilds students from the array, skipping elements that are not objects and keeping a
     * student only when its uid ends up positive. The list is created on the first kept student,
     * so it can stay null. For a parent, curChildId follows each kept student: uids 5, 0 and 7
     * keep 5 and 7 and leave curChildId at 7.
     */
    public void readStusFromServerJson(JSONArray jsonStus) {
        if (this.students != null) {
            this.students.clear();
        }

        for (int i = 0; i < jsonStus.length(); i++) {
            JSONObject jsonStu = null;
            try {
                jsonStu = jsonStus.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonStu == null)
                continue;

            Student stu = new Student();

            // A JSONException stops reading this student's remaining fields. The student is still
            // kept below if uid was already read as positive.
            try {
                //uid
                if (jsonStu.has("uid") && !Funcs.isNull(jsonStu.get("uid"))) {
                    stu.uid = jsonStu.getInt("uid");
                }
                //name
                if (jsonStu.has("name") && !Funcs.isNull(jsonStu.get("name"))) {
                    stu.name = jsonStu.getString("name");
                }

                //school ID
                if (jsonStu.has("schoolId") && !Funcs.isNull(jsonStu.get("schoolId"))) {
                    stu.schoolId = jsonStu.getInt("schoolId");
                }
                //grade ID
                if (jsonStu.has("gradeId") && !Funcs.isNull(jsonStu.get("gradeId"))) {
                    stu.gradeId = jsonStu.getInt("gradeId");
                }
                //class ID
                if (jsonStu.has("classId") && !Funcs.isNull(jsonStu.get("classId"))) {
                    stu.classId = jsonStu.getInt("classId");
                }

                //School name
                if (jsonStu.has("schoolName") && !Funcs.isNull(jsonStu.get("schoolName"))) {
                    stu.school = jsonStu.getString("schoolName");
                }
                //grade name
                if (jsonStu.has("gname") && !Funcs.isNull(jsonStu.get("gname"))) {
                    stu.grade = jsonStu.getString("gname");
                }
                //class name
                if (jsonStu.has("cname") && !Funcs.isNull(jsonStu.get("cname"))) {
                    stu.cls = jsonStu.getString("cname");
                }
                //sex
                if (jsonStu.has("sex") && !Funcs.isNull(jsonStu.get("sex"))) {
                    stu.sex = jsonStu.getInt("sex");
                }
                //身份证
                if (jsonStu.has("sfz") && !Funcs.isNull(jsonStu.get("sfz"))) {
                    stu.sfz = jsonStu.getString("sfz");
                }


                //regtime
                if (jsonStu.has("regtime") && !Funcs.isNull(jsonStu.get("regtime"))) {
                    // Goes through toString and Integer.parseInt, so either a number or a numeric
                    // string is accepted.
                    stu.regTime = Funcs.longSec2Date(Integer.parseInt(jsonStu.get("regtime").toString()));
                }
                //birthday
                if (jsonStu.has("birthday") && !Funcs.isNull(jsonStu.get("birthday"))) {
                    stu.birthday = Funcs.
                            parseGmtString2Date(jsonStu.get("birthday").toString(), "yyyy-MM-dd");
                } else {
                    // A missing or null birthday becomes the epoch date instead of null.
                    stu.birthday = new Date(0);
                }
                //avatar
                if (jsonStu.has("avatar") && !Funcs.isNull(jsonStu.get("avatar"))) {
                    stu.avatar = jsonStu.getString("avatar");
                }
                //address
                if (jsonStu.has("address") && !Funcs.isNull(jsonStu.get("address"))) {
                    stu.address = jsonStu.getString("address");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (stu.uid > 0) {
                if (this.students == null) {
                    this.students = new ArrayList<Student>();
                }
                this.students.add(stu);
                if (this.isParent()) {
                    this.curChildId = stu.uid;
                }
            }

        }
    }

    /**
     * Acts on App.user, not on this. index must be non-negative and below the list size, since
     * List.get throws otherwise. A null or empty list leaves curChildId unchanged.
     */
    public void chooseChild(int index) {
        if (!Funcs.isNull(App.user.students) && App.user.students.size() > 0) {
            App.user.curChildId = App.user.students.get(index).uid;
        }
    }

    /**
     * Scans App.user.students in order and returns the first child with that uid. Returns null
     * when nothing matches or the list is null or empty.
     */
    public Student getChildByUid(int _uid) {
        if (!Funcs.isNull(App.user.students) && App.user.students.size() > 0) {
            for (Student s : App.user.students) {
                if (s.uid == _uid) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an index at or past the end. A negative index reaches List.get and throws.
     */
    public Student getChild(int index) {

        if (!Funcs.isNull(App.user.students) && App.user.students.size() > 0) {

            if (index < App.user.students.size()) {
                return App.user.students.get(index);
            }

        }
        return null;
    }

    //是否需要家长端选择孩子
    public boolean pNeedChooseChild() {
        // True only with two or more children, because a single child needs no choice.
        return !Funcs.isNull(App.user.students) && App.user.students.size() > 1;
    }

    /*******************************************************
     * 绑定IM账号
     ********************************************************/
    public void bindIMAccount() {
        // Binding needs both role and uid set to positive values. The ID joins them with an
        // underscore, so role 4 and uid 123 give "4_123".
        if (this.role > 0 && this.uid > 0) {
            String userID = this.role + "_" + this.uid;
            // The call returns before the result arrives, so bind2ImOk changes only inside these
            // callbacks.
            App.mPushService.bindAccount(userID, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    User.this.bind2ImOk = true;
                }

                @Override
                public void onFailed(String s, String s1) {
                    User.this.bind2ImOk = false;
                }
            });
        }
    }

}
