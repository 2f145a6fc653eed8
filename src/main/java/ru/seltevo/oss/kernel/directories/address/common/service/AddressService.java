package ru.seltevo.oss.kernel.directories.address.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Address directory service.
 */
@WebService
public interface AddressService {
    /**
     * Titles of the address in every format that applies to the attribute: the key of the format
     * and the address written in it. The default format has the key "0" and comes first.
     *
     * @param attrAddress address attribute
     * @param entityType  kind of entity the attribute belongs to
     * @return format key - address title pairs
     * @throws BGException
     */
    @WebMethod
    List<KeyValue> addressFormat(@WebParam(name = "attrAddress") EntityAttrAddress attrAddress,
                                 @WebParam(name = "entityType") EntityType entityType) throws BGException;
}
