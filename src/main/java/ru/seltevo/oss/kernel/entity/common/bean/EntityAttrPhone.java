package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Phone attribute: a list of phone numbers, each with an optional comment.
 */
public class EntityAttrPhone extends EntityAttr {
    /**
     * Starts empty. setContactList may store null, which toUnformattedPhoneList and toString both
     * treat as no numbers.
     */
    private List<PhoneItem> contactList = new ArrayList<>();

    public EntityAttrPhone() {
    }

    public EntityAttrPhone(int entityId, int entitySpecAttrId) {
        super(entityId, entitySpecAttrId);
    }

    public List<PhoneItem> getContactList() {
        return contactList;
    }

    public void setContactList(List<PhoneItem> contactList) {
        this.contactList = contactList;
    }

    /**
     * Adds a phone with its comment (may be null) to the end of the list.
     */
    public void addContact(String phone, String comment) {
        contactList.add(new PhoneItem(phone, comment));
    }

    /**
     * The numbers with everything but digits removed, in list order; for example "+7 (912)
     * 123-45-67" gives "79121234567".
     */
    public List<String> toUnformattedPhoneList() {
        List<String> result = new ArrayList<>();
        if (contactList != null) {
            for (PhoneItem item : contactList) {
                if (item.getPhone() != null) {
                    // Items with a null phone are skipped, so the result can be shorter than the
                    // list. A phone made only of non-digits, such as "--", still adds "".
                    result.add(item.getPhone().replaceAll("\\D", ""));
                }
            }
        }
        return result;
    }

    /**
     * The numbers joined with ", ", each followed by its comment in brackets when it has one.
     */
    @Override
    public String toString() {
        if (contactList == null) {
            return "";
        }
        // Items without a phone are dropped, and a blank comment counts as none. For example,
        // "123" with "office" and "456" with " " give "123 (office), 456".
        return contactList.stream()
                .filter(item -> item.getPhone() != null)
                .map(item -> item.getComment() == null || item.getComment().isBlank()
                        ? item.getPhone() : item.getPhone() + " (" + item.getComment() + ")")
                .collect(Collectors.joining(", "));
    }

    /**
     * One phone number of the attribute.
     */
    public static class PhoneItem {
        private String phone;
        private String comment;

        public PhoneItem() {
        }

        public PhoneItem(String phone, String comment) {
            this.phone = phone;
            this.comment = comment;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }
}
