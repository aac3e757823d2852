package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row per serviceUserId, which is the primary key and must not be null.
 */
@Entity
public class CCName {
    @PrimaryKey @NonNull
    public String serviceUserId;    // the id used to access the official name
    public String name;             // this is the official name
    public CCName(String serviceUserId, String name) {
        this.name = name;
        this.serviceUserId = serviceUserId;
    }
}
