/*
 * JavaFX bean for a tag rule. It holds a key and a type string plus four boolean flags, each
 * exposed as a property that can be bound or observed, and a plain int id. Every getter and setter
 * goes through the matching property accessor.
 */
package com.mivivia.epg;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NewTag {

    /**
     * The id is not a property, so changing it notifies no listeners.
     */
    private int id;
    private StringProperty key;
    private StringProperty type;
    private BooleanProperty sportsAreLive;
    private BooleanProperty checkTitle;
    private BooleanProperty checkSubtitle;
    private BooleanProperty checkDescription;

    public NewTag() {
    }


    public void setKey(String value) {
        keyProperty().set(value);
    }

    public String getKey() {
        return keyProperty().get();
    }

    /**
     * Each property is created on first access through its getter, setter or accessor, so none is
     * null when used; until set, key and type read null and each flag reads false.
     */
    public StringProperty keyProperty() {
        if (key == null) {
            key = new SimpleStringProperty(this, "key");
        }
        return key;
    }


    public void setType(String value) {
        typeProperty().set(value);
    }

    public String getType() {
        return typeProperty().get();
    }

    public StringProperty typeProperty() {
        if (type == null) {
            type = new SimpleStringProperty(this, "type");
        }
        return type;
    }

    public void setSportsAreLive(Boolean value) {
        sportsAreLiveProperty().set(value);
    }

    public Boolean getSportsAreLive() {
        return sportsAreLiveProperty().get();
    }

    /**
     * Each property is named after its field and has this tag as its bean, which is what listeners
     * see through getBean and getName.
     */
    public BooleanProperty sportsAreLiveProperty() {
        if (sportsAreLive == null) {
            sportsAreLive = new SimpleBooleanProperty(this, "sportsAreLive");
        }
        return sportsAreLive;
    }

    public void setCheckTitle(Boolean value) {
        checkTitleProperty().set(value);
    }

    public Boolean getCheckTitle() {
        return checkTitleProperty().get();
    }

    public BooleanProperty checkTitleProperty() {
        if (checkTitle == null) {
            checkTitle = new SimpleBooleanProperty(this, "checkTitle");
        }
        return checkTitle;
    }

    public void setCheckSubtitle(Boolean value) {
        checkSubtitleProperty().set(value);
    }

    public Boolean getCheckSubtitle() {
        return checkSubtitleProperty().get();
    }

    public BooleanProperty checkSubtitleProperty() {
        if (checkSubtitle == null) {
            checkSubtitle = new SimpleBooleanProperty(this, "checkSubtitle");
        }
        return checkSubtitle;
    }

    public void setCheckDescription(Boolean value) {
        checkDescriptionProperty().set(value);
    }

    public Boolean getCheckDescription() {
        return checkDescriptionProperty().get();
    }

    public BooleanProperty checkDescriptionProperty() {
        if (checkDescription == null) {
            checkDescription = new SimpleBooleanProperty(this, "checkDescription");
        }
        return checkDescription;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

}
