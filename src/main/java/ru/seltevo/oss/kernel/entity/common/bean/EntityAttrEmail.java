package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * E-mail attribute: a list of addresses, each with an optional comment (the name of the
 * recipient).
 */
public class EntityAttrEmail extends EntityAttr {
    /**
     * The list starts empty, but setContactList may set it to null, and the readers below allow
     * for that.
     */
    private List<EmailItem> contactList = new ArrayList<>();

    public EntityAttrEmail() {
    }

    public EntityAttrEmail(int entityId, int entitySpecAttrId) {
        super(entityId, entitySpecAttrId);
    }

    public List<EmailItem> getContactList() {
        return contactList;
    }

    public void setContactList(List<EmailItem> contactList) {
        this.contactList = contactList;
    }

    /**
     * Adds an address with its comment (may be null) to the end of the list.
     */
    public void addContact(String address, String comment) {
        // Needs a non-null list; after setContactList(null) there is no list to add to.
        contactList.add(new EmailItem(address, comment));
    }

    /**
     * The bare addresses, in list order.
     */
    @XmlTransient
    public List<String> getAddressList() {
        // Derived from contactList and marked @XmlTransient so it is not sent as a second copy of
        // the addresses. Entries with a null address are skipped.
        List<String> result = new ArrayList<>();
        if (contactList != null) {
            for (EmailItem item : contactList) {
                if (item.getAddress() != null) {
                    result.add(item.getAddress());
                }
            }
        }
        return result;
    }

    /**
     * The addresses in angle brackets joined with ", ", each preceded by its comment when it has
     * one; for example "Ivan <ivan@example.com>, <info@example.com>".
     */
    @Override
    public String toString() {
        if (contactList == null) {
            return "";
        }
        // A null or blank comment adds nothing, so such an entry prints as "<address>". Entries
        // with a null address are left out.
        return contactList.stream()
                .filter(item -> item.getAddress() != null)
                .map(item -> (item.getComment() == null || item.getComment().isBlank() ? "" : item.getComment() + " ")
                        + "<" + item.getAddress() + ">")
                .collect(Collectors.joining(", "));
    }

    /**
     * One address of the attribute.
     */
    public static class EmailItem {
        private String address;
        private String comment;

        public EmailItem() {
        }

        public EmailItem(String address, String comment) {
            this.address = address;
            this.comment = comment;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }
}
