package com.midazo.starwin

//values shared by the requests to the portal
class GlobalVariable {

    //the portal's API and the public-IP service; -Dstarwin.api and -Dstarwin.ip point them elsewhere
    val apiUri: String = System.getProperty("starwin.api", "https://api.gameportal.example/")
    val ipUri: String = System.getProperty("starwin.ip", "https://api.ipify.org?format=json")

    //the portal's id of this site
    val gweb_id = "starwin"

    //where the login comes from
    val fromWhere = "android"

    //RSA-2048 public key (X.509, Base64) that the login key is encrypted with
    val pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAupMs1sn6CVNYJgyiOeHGcugU791nq9+1/L3tziF1HnBlN+1lmY3y7EN2JxOLycibnlkCq8w1wGEkLo/kGJYBy+mJ/9YoHaXYi5hF1AAP2LxpSSFlJGo+pqa4YlzYoyLE+YYYYBuDjypVPymEFsUhsdFdoXZqSmsB3CqHMO+KOavBFGwxUJYxQAfxr/4+wFrRAtvdzJv34UPlhMtZi4gVPFB/l5YOaoB1wxTE0nfTwaqrwLYxpa0CmI8UiYpXxehq+Ln7i/cqE9VIjepX6LsLmsVJXXBlA3bk7BMjDIyXaC6mnogfje4T5wL1yxTHVS0XTlDRxGH292TAwBNtzQhfTQIDAQAB"
}
