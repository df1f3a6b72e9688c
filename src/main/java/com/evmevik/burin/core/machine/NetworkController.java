/*
 * Holds the address, user and password used to reach a networked GRBL controller. The constructor
 * turns null arguments into empty strings. `fromJson` and `toJson` read and write these fields
 * under the keys address, user and password through `CatalogJson`. Equality and hashing use all
 * three fields.
 */
package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.util.Objects;

/**
 * The network GRBL controller: a controller the app reaches over the network. 
 */


public final class NetworkController {
    public String address;
    public String user;
    public String password;

    public NetworkController(String address, String user, String password){
        // Fields are never null right after construction, so `toJson` and `equals` never see a
        // null from here.
        this.address = address == null ? "" : address;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
    }

    public NetworkController(){
        this("","","");
    }

    public NetworkController copy(){
        return new NetworkController(this.address, this.user, this.password);
    }

    public static NetworkController fromJson(JsonNode c){
        // A missing node or a non-object node is rejected with a decoding error rather than giving
        // default values.
        if(c == null || !c.isObject())
            throw new CatalogJson.DecodingError("\"networkController\" is not an object."); 
        String address = CatalogJson.optString(c, "address");
        String user = CatalogJson.optString(c, "user");
        String password = CatalogJson.optString(c, "password");
        // Any null that `optString` returns is turned into an empty string by the constructor.
        return new NetworkController(address, user, password);
    }

    public ObjectNode toJson(){
        ObjectNode o = CatalogJson.object();
        o.put("address", address);
        o.put("user", user);
        o.put("password", password);
        return o;
    }

    @Override
    public boolean equals(Object o) {
        // The password takes part in equality, so two entries with the same address and user but
        // different passwords are not equal.
        if (!(o instanceof NetworkController n)) return false;
        return Objects.equals(address, n.address)
                && Objects.equals(user, n.user)
                && Objects.equals(password, n.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, user, password);
    }

    @Override
    public String toString() {
        // Only the address and user are printed. The password is left out.
        return "NetworkController(" + address + ", " + user + ")";
    }

    /**Onefinity default */
    public static final String onefinityHost = "onefinity.local";

}
