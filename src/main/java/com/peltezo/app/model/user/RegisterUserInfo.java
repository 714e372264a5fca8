/*
 * Registration data for a new user: phone, password, social account fields, sex, thumbnail,
 * location and referee phone number.
 */
package com.peltezo.app.model.user;

import com.peltezo.app.model.LocationInfo;

public class RegisterUserInfo {
    public String phone;
    public String password;
    public String social_uid;
    public String social_name;
    public String social_type;
    public String sex;
    public String thumbnail;
    public LocationInfo location;
    public String referee_phone_no;
}
