package com.midazo.starwin

//the portal's replies, as Gson reads them
class UserEntity {

    //app_info
    class DomainInfo(val code: String = "")

    //login_submitter
    class MineUserInfo(val code: String = "", val data: Data = Data()) {
        class Data(val session_id: String = "", val user_id: String = "")
    }
}
