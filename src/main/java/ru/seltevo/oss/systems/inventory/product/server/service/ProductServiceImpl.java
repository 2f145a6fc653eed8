/*
 * Web service endpoint for product inventory: it reads and edits product specifications, their
 * activation modes and service links, and manages contract products and their subscription
 * periods. Specification reads go through a directory obtained from the container context, while
 * filtered queries, products and periods go through DAOs built on the current connection. Editing
 * or deleting a product takes one of two paths. When the specification's mode id is 1, the change
 * is handed to the npay component through a cross-component query; otherwise the product's
 * services are rebuilt through ServiceService while the contract runtime lock is held. Changes are
 * announced as events, most of them published after the transaction commits.
 */
package ru.seltevo.oss.systems.inventory.product.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.modules.tv.common.bean.TvAccount;
import ru.seltevo.bgbilling.modules.tv.common.event.access.om.OmTvProductsModifyEvent;
import ru.seltevo.bgbilling.modules.tv.server.bean.TvAccountDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductUtils;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductEntry;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifyEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifyEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ServiceLinkModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.product.server.ProductSpecMap;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecActivationModeDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.product.common.service.ProductService")
public class ProductServiceImpl extends AbstractService implements ProductService {

	private ProductDao productDao;
	private ProductSpecDao productSpecDao;

    private ProductPeriodDao productPeriodDao;

	/**
	 * Injected by the container; used to list, update and delete the services that belong to a
	 * product.
	 */
	@Resource
    private ServiceService serviceService;

	/**
	 * Filled lazily by getProductSpecDir and then reused for the life of this instance.
	 */
	private Directory<ProductSpec> productSpecDir;

	private Directory<ProductSpec> getProductSpecDir() throws BGException {
		if (productSpecDir == null) {
			// The second argument is fixed at 0, so every specification lookup and directory edit
			// in this class works on this one directory.
			productSpecDir = context.getDirectory(ProductSpec.class, 0);
		}
		return productSpecDir;
	}

	private ProductSpecDao getProductSpecDao() {
        return Optional.ofNullable(productSpecDao)
                .orElse(productSpecDao = new ProductSpecDao(getConnection(), 0, userId));
	}

	private ProductDao getProductDao() {
        return Optional.ofNullable(productDao)
                .orElse(productDao = new ProductDao(getConnection()));
	}

    private ProductPeriodDao getProductPeriodDao() {
        return Optional.ofNullable(productPeriodDao)
                .orElse(productPeriodDao = new ProductPeriodDao(getConnection(), userId));
    }

	@PostConstruct
	protected void init() {
    }

	@Override
	public ProductSpec productSpecGet(final int id) throws BGException {
		// tryReturn runs the lookup and leaves any exception it throws to the base class.
		return tryReturn(() -> {
			return (ProductSpec) getProductSpecDir().getDirectoryItem(id);
		});
	}

	public ProductSpec productSpecGetByIdentifier(
			final String identifier) throws BGException {
		// The lookup is limited to this service's own moduleId, unlike productSpecList, where the
		// caller may pass one.
		return getProductSpecDao().getByIdentifier(identifier, moduleId);
	}

	@Override
	public List<ProductSpec> productSpecList(Integer moduleId, Date dateFrom,
			Date dateTo, String title, List<FilterEntityAttr> entityFilter)
			throws Exception {
		// A null moduleId falls back to the service's own module only when that is positive; with
		// this.moduleId 0 it stays null.
		if (moduleId == null && this.moduleId > 0) {
			moduleId = this.moduleId;
		}

		// Any filter at all sends the query to the DAO; otherwise the whole directory is returned.
		// For example, a null moduleId with no dates, a blank title and an empty filter list
		// returns directoryItems(). A moduleId of 0 on its own already goes to the DAO, while an
		// explicit -1 on its own does not.
		if ((moduleId != null && moduleId >= 0)
				|| dateFrom != null
				|| dateTo != null
				|| !Utils.isBlankString(title)
				|| (entityFilter != null && entityFilter.size() != 0)) {
			return getProductSpecDao().list(moduleId, dateFrom, dateTo, title,
					entityFilter);
		}

		return getProductSpecDir().directoryItems();
	}

	public ProductSpec productSpecRoot(Integer moduleId, Date dateFrom,
			Date dateTo, String title, List<FilterEntityAttr> entityFilter)
			throws Exception {
		final List<ProductSpec> list = productSpecList(moduleId, dateFrom,
				dateTo, title, entityFilter);
		// The filtered flat list is turned into a tree hung under a new, unsaved root
		// specification with a fixed title, so the root never comes from storage.
		return TreeUtils.tree(list, new ProductSpec().setTitle("Продукты"));
	}

	public int productSpecUpdate(final ProductSpec productSpec) throws BGException {
		return tryReturn(() -> {
			// The id is read from the item the directory returns, not from the argument.
			final ProductSpec result = (ProductSpec) getProductSpecDir().updateDirectoryItem(productSpec);
			return result.getId();
		});
	}

	public void productSpecDelete(final int id) throws BGException {
		tryCall(() -> {
			getProductSpecDir().deleteDirectoryItem(id);
		});
	}

    public List<ProductSpecActivationMode> productSpecActivationModeList() throws Exception {
        // A new DAO is created on each call; the other activation mode methods do the same.
        ProductSpecActivationModeDao productSpecActivationModeDao = new ProductSpecActivationModeDao(getConnection(), 0);
        return productSpecActivationModeDao.list();
    }

    public ProductSpecActivationMode productSpecActivationModeGet(int id) throws Exception {
        ProductSpecActivationModeDao productSpecActivationModeDao = new ProductSpecActivationModeDao(getConnection(), 0);
        return productSpecActivationModeDao.get(id);
    }

    public int productSpecActivationModeUpdate(ProductSpecActivationMode productSpecActivationMode) throws Exception {
        ProductSpecActivationModeDao productSpecActivationModeDao = new ProductSpecActivationModeDao(getConnection(), 0);
        productSpecActivationModeDao.update(productSpecActivationMode);
        // Published at once rather than after commit, unlike the link and product events in this
        // class.
        EventProcessor.getInstance().publish(new ProductSpecModifiedEvent(0, userId, null, null));
        return productSpecActivationMode.getId();
    }

    public void productSpecActivationModeDelete(int id) throws Exception {
        // Before deleting, every specification in the directory is scanned; the first one whose
        // activation mode list holds this id stops the deletion, and its id goes into the message.
        List<ProductSpec> productSpecs = getProductSpecDir().directoryItems();
        if (!productSpecs.isEmpty()) {
            for (ProductSpec productSpec : productSpecs) {
                for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
                    if (activationMode.getId() == id) {
                        throw new BGMessageException("Режим используется в продукте с ID#" + productSpec.getId());
                    }
                }
            }
        }
        ProductSpecActivationModeDao dao = new ProductSpecActivationModeDao(getConnection(), 0);
        dao.delete(id);
    }

	public void productSpecMove(int orderId, Set<Integer> moveSet)
			throws BGException {
		getProductSpecDao().move(orderId, moveSet);
	}

	public List<ProductSpecServiceLink> serviceLinkList(int productSpecId, Date date)
			throws BGException {
		// Links are listed for one specification as of the given date.
		return new ProductSpecServiceLinkDao(getConnection(), 0).list(productSpecId, date);
	}

	public void serviceLinkUpdate(int productSpecId, List<ProductSpecServiceLink> linkList)
			throws Exception {
		// Replaces the specification's links as one list; the event carrying the same list is
		// published only once the transaction commits.
		new ProductSpecServiceLinkDao(getConnection(), 0).update(productSpecId, linkList);

		context.publishAfterCommit(new ServiceLinkModifiedEvent(moduleId, userId, productSpecId, linkList));
	}

    @Deprecated
    public List<Product> productList(int moduleId,
                                     int contractId,
                                     int accountId,
                                     boolean kernel,
                                     Date timeFrom,
                                     Date timeTo,
                                     Date intersectTimeFrom,
                                     Date intersectTimeTo,
                                     boolean nonActive) throws Exception {
        // Delegates with needProductPeriods set to true, so older callers always get subscription
        // bounds filled in.
        return productList(
                moduleId,
                contractId,
                accountId,
                kernel,
                timeFrom,
                timeTo,
                intersectTimeFrom,
                intersectTimeTo,
                nonActive,
                true); // с включением в список продуктов списка периодов абонирования

    }

	@Override
	public List<Product> productList(int moduleId,
                                     int contractId,
                                     int accountId,
                                     boolean kernel,
                                     Date timeFrom,
                                     Date timeTo,
                                     Date intersectTimeFrom,
                                     Date intersectTimeTo,
                                     boolean nonActive,
                                     boolean needProductPeriods) throws Exception {
		// The DAO is always called with its last flag true, whatever needProductPeriods is; that
		// parameter only decides whether subscription bounds are added afterwards.
		final List<Product> result =
		        getProductDao().list( moduleId, contractId, accountId, kernel,
                        timeFrom, timeTo, intersectTimeFrom, intersectTimeTo, nonActive, true);
        if(!needProductPeriods ){
            return result;
        }

        Date now = new Date();
        // в списке пока теоретически могут присутствовать неактуальные продукты, что может дать плохой результат из-за
        // использования product_id в качестве ключа
        Map<Integer, ProductPeriod> productPeriodMap = new HashMap<>();
        // Periods are fetched with -1 as the first argument and the current moment as both bounds;
        // if several periods come back for one product, the last one put into the map wins.
        getProductPeriodDao().list(-1, contractId, accountId, true, now, now, true)
                .forEach(productPeriod -> productPeriodMap.put(productPeriod.getProductId(), productPeriod));

        // проставление в списке продуктов subscriptionTimeFrom, subscriptionTimeTo по списку периодов абонирования
        for(Product product : result){
            // Products that have already ended get no subscription bounds: with now at noon and
            // timeTo at nine the same day, the product is skipped even if a period exists.
            if(
                product.getTimeTo()!=null && product.getTimeTo().before(now))
                continue;
            ProductPeriod productPeriod = productPeriodMap.get(product.getId());
            // A product with no matching period keeps whatever subscription bounds the DAO
            // returned.
            if(productPeriod!=null){
                product.setSubscriptionTimeFrom(productPeriod.getTimeFrom());
                product.setSubscriptionTimeTo(productPeriod.getTimeTo());
            }
        }

        return result;

	}

	@Override
	public Product productGet(final int contractId, final int productId)
			throws BGException {
		return getProductDao().get(contractId, productId);
	}

	@Override
	public int productUpdate(final Product product) throws BGException {
		return tryReturn(() -> {
			final int contractId = product.getContractId();
			final ProductDao productDao = getProductDao();
			final ContractRuntime contractRuntime = ContractRuntimeMap
					.getInstance().getContractRuntime(getConnectionSet(),
							contractId);

			final ProductSpec productSpec = getProductSpecDir()
					.getDirectoryItem(product.getProductSpecId());
			// Mode id 1 sends the product to the npay path. The product row is saved here, and
			// npay is then told of the change, with the product's period, in the module found for
			// the specification's npay service.
			if (productSpec.getModeId() == 1) {
				getProductDao().update(product);
				int npayModuleId = ModuleCache.getInstance().getModuleIdByServiceId(productSpec.getNPayServiceId());

				EventProcessor.getInstance().doCrossComponentQuery("npay",
						npayModuleId, "contractServiceUpdate",
						product.getContractId(), productSpec.getNPayServiceId(), productSpec.getModuleId(),
						product.getId(), new Period(product.getTimeFrom(), product.getTimeTo()));
			} else {
				// The lock covers reading the old state, saving the product and rewriting its
				// services, and it is released in finally even when a step throws.
				contractRuntime.lock();
				try {
					Product oldProduct = null;
					Map<Integer, Service> oldServiceMap = null;
					// Only an existing product (positive id) has old state; for a new one,
					// oldProduct and oldServiceMap stay null, so every overlapping linked service
					// is created fresh.
					if (product.getId() > 0) {
						oldProduct = productDao.get(product.getId());

						final List<Service> oldServiceList = serviceService.serviceList(contractId, product.getId());
						oldServiceMap = new HashMap<>();
						for (Service service : oldServiceList) {
							// Keyed by service spec id; if two old services share one spec id,
							// only the later one is kept in the map.
							oldServiceMap.put(service.getServiceSpecId(),
									service);
						}
					}

					getProductDao().update(product);

					final List<Service> newServiceList = new ArrayList<>();

					// The link list comes from the ProductSpecMap cache, not from the directory
					// used above for the mode check.
					final ProductSpecMap productSpecMap = ProductSpecMap
							.getInstance();
					final ProductSpecMap.ProductSpecItem productSpecItem = productSpecMap
							.get(product.getProductSpecId());
					final Calendar utilCalendar = new GregorianCalendar();
					for (final ProductSpecServiceLink serviceLink : productSpecItem.serviceLinkList) {
						// Links whose own dates do not overlap the product's period are skipped
						// and create no service. If an old service existed for that spec, it stays
						// in the map and is deleted below.
						boolean publish = TimeUtils.periodInRange(product.getTimeTo(),
								product.getTimeFrom(),
								serviceLink.getDateFrom(),
								serviceLink.getDateTo());
						if (!publish) {
							continue;
						}

						// Service bounds are the product period clipped to the link's dates;
						// utilCalendar is reused across iterations for this computation.
						final Date timeFrom = ProductUtils.timeFrom(
								product.getTimeFrom(),
								serviceLink.getDateFrom(), utilCalendar);
						final Date timeTo = ProductUtils.timeTo(
								product.getTimeTo(),
								serviceLink.getDateTo(), utilCalendar);

						Service oldService = null;
						if (oldServiceMap != null) {
							// Removing the matched entry marks it as still wanted; whatever
							// remains in the map after the loop is deleted.
							oldService = oldServiceMap.remove(serviceLink
									.getServiceSpecId());
							if (oldService != null) {
								// the existing service is kept only when both bounds are unchanged
								if ((timeFrom == null
										&& oldService.getTimeFrom() == null || (timeFrom != null && timeFrom
										.equals(oldService.getTimeFrom())))
										&& (timeTo == null
										&& oldService.getTimeTo() == null || (timeTo != null && timeTo
										.equals(oldService.getTimeTo())))) {
									// An unchanged old service is reused as is, with no write. For
									// example, if a product runs from the 1st to the 31st, its
									// link is open on both sides and the old service had those
									// same bounds, nothing is written.
									newServiceList.add(oldService);
									continue;
								}
							}
						}

						final Service service = new Service();
						// A changed service keeps its old id, so serviceUpdate rewrites the
						// existing row instead of adding another.
						if (oldService != null) {
							service.setId(oldService.getId());
						}

						service.setContractId(product.getContractId());
						service.setAccountId(product.getAccountId());
						service.setProductId(product.getId());
						service.setServiceSpecId(serviceLink
								.getServiceSpecId());
						service.setTimeFrom(timeFrom);
						service.setTimeTo(timeTo);
						service.setDeviceState(product.getDeviceState());

						serviceService.serviceUpdate(service);

						newServiceList.add(service);
					}

					// Leftover old services belong to links that have vanished or no longer
					// overlap the product period.
					if (oldServiceMap != null) {
						for (Service oldService : oldServiceMap.values()) {
							serviceService.serviceDelete(contractId,
									oldService.getId());
						}
					}

					// The product sent in the event carries its services as they stand after this
					// update.
					product.setServiceList(newServiceList);

					// Published after commit with both the old and new product; oldProduct is null
					// for a newly created product.
					context.publishAfterCommit(new ProductModifiedEvent(productSpec.getModuleId(),
							product.getContractId(), userId, oldProduct, product));

				} finally {
					contractRuntime.unlock();
				}
			}

			return product.getId();
		});
	}

	public void productDelete(final int contractId, final int productId)
			throws BGException {
		tryCall(() -> {
			final ContractRuntime contractRuntime = ContractRuntimeMap.getInstance()
                            .getContractRuntime( getConnectionSet(), contractId);
			final ProductDao productDao = getProductDao();
			// The product is read before branching, so both paths know its specification, and the
			// npay path also knows its period and account.
			final Product product = productDao.get(productId);

			ProductSpec productSpec = getProductSpecDir().getDirectoryItem(product.getProductSpecId());
			// A missing specification falls through to the locked path, where it is read again
			// and, if still missing, only an error is logged in place of the events.
			if( productSpec != null && productSpec.getModeId() == 1) {
				getProductDao().delete(productId);

				EventProcessor eventProcessor = EventProcessor.getInstance();
				
				int npayModuleId = ModuleCache.getInstance().getModuleIdByServiceId(productSpec.getNPayServiceId());
				
				eventProcessor.doCrossComponentQuery("npay",
						npayModuleId, "contractServiceDelete",
						product.getContractId(), productSpec.getNPayServiceId(), productSpec.getModuleId(),
						product.getId());
				
				Date now = new Date();
				// Only a product active at this moment triggers the TV notification, meaning one
				// that started in the past or has no start, and ends in the future or has no end.
				// For a product starting tomorrow, only the deletion and the npay query happen.
				if ((product.getTimeFrom() == null || product.getTimeFrom().before(now))
					&& (product.getTimeTo() == null || product.getTimeTo().after(now))) {
					TvAccountDao tvAccountDao = new TvAccountDao(getConnection(), productSpec.getModuleId());
					// The TV account is read through a DAO built for the specification's module
					// id, to obtain the device id carried by the event.
					TvAccount tvAccount = tvAccountDao.get(product.getAccountId());
					List<ProductEntry> productEntries = Arrays.asList(new ProductEntry(product, product, (short) 1, (short) 0));
					eventProcessor.publish(new OmTvProductsModifyEvent(productSpec.getModuleId(), contractRuntime.contractId, 0, tvAccount.getDeviceId(), product.getAccountId(), productEntries, null));
				}
			} else {
				contractRuntime.lock();
				try {
					// Reads and deletes in one call, so oldProduct holds the state before deletion
					// for the events below.
					Product oldProduct = productDao.getAndDelete( contractId, productId);

					// Services and periods are read before they are deleted, so they can be
					// attached to the product and announced after commit.
					List<Service> oldServiceList = serviceService.serviceList(
							contractId, productId);
					oldProduct.setServiceList(oldServiceList);
					serviceService.serviceDeleteByProduct(contractId, productId);

					List<ProductPeriod> oldProductPeriodList = getProductPeriodDao().list(contractId, productId);
					getProductPeriodDao().deleteByProductId(contractId, productId);

					productSpec = getProductSpecDir().getDirectoryItem(oldProduct.getProductSpecId());
					if (productSpec != null) {
                        // Listeners may refuse the deletion. When the request comes back
                        // unprocessed, its message is thrown as BGMessageException and no modified
                        // events are published.
                        ProductModifyEvent productModifyEvent = EventProcessor.getInstance().request(
                                new ProductModifyEvent(contractId, userId, productSpec, oldProduct, null, true, true));
						if (productModifyEvent.isProcess()) {
                            context.publishAfterCommit(new ProductModifiedEvent(productSpec.getModuleId(),
                                    oldProduct.getContractId(), userId, oldProduct, null));

                            // One period event is published for each deleted period, each with
                            // null as the new period.
                            for (ProductPeriod oldProductPeriod : oldProductPeriodList) {
                                context.publishAfterCommit(new ProductPeriodModifiedEvent(productSpec.getModuleId(),
                                        contractId, userId, oldProduct, oldProductPeriod, null));
                            }
                        } else {
                            throw new BGMessageException(productModifyEvent.getMessage());
                        }
					} else {
						getLogger().error("productSpec == null for productId={} [productSpecId={}]",
                                oldProduct.getId(), oldProduct.getProductSpecId());
					}
				} finally {
					contractRuntime.unlock();
				}
			}
		});
	}

    public int productPeriodUpdate( final int contractId, final ProductPeriod productPeriod) throws BGException {
        // The period must belong to the given positive contract; a mismatch is rejected before
        // anything is read.
        if(contractId <= 0 || productPeriod.getContractId() != contractId)
            throw new BGIllegalArgumentException("contractId");
        Product product = productGet(contractId, productPeriod.getProductId());
        if(product == null)
            throw new BGIllegalArgumentException("productPeriod.productId");
        // The specification id is copied from the product, so any value sent by the caller is
        // overwritten.
        productPeriod.setProductSpecId(product.getProductSpecId());

        try {
            // getAndUpdate yields the stored period as it was before the change; both versions go
            // into the request event and the after-commit event.
            final ProductPeriod oldProductPeriod = getProductPeriodDao().getAndUpdate(productPeriod);
            ProductSpec productSpec = getProductSpecDir().getDirectoryItem(product.getProductSpecId());
            ProductPeriodModifyEvent event =
                new ProductPeriodModifyEvent(productSpec.getModuleId(), contractId, userId, productSpec, product, oldProductPeriod, productPeriod);
            EventProcessor.getInstance().request(event);
            context.publishAfterCommit(
                new ProductPeriodModifiedEvent(productSpec.getModuleId(), contractId, userId, product, oldProductPeriod, productPeriod));
            return productPeriod.getId();
        } catch (Exception ex) {
            // Every failure, including checked exceptions from the DAO, reaches the caller as
            // BGException.
            throw new BGException(ex);
        }
    }

    public void productPeriodDelete( final int contractId,  final int productPeriodId) throws BGException {
        tryCall(() -> {
            ProductPeriod oldProductPeriod = getProductPeriodDao().get(productPeriodId);
            // A period id from another contract is refused even if the period exists.
            if(oldProductPeriod.getContractId()!= contractId){
                throw new BGIllegalArgumentException("productPeriodId");
            }
            Product product = productGet(contractId, oldProductPeriod.getProductId());
            ProductSpec productSpec = getProductSpecDir().getDirectoryItem(product.getProductSpecId());

            List<ProductPeriod> list = getProductPeriodDao().list(contractId, product.getId());
            // A product must keep at least one period: with periods A and B, deleting A works, but
            // deleting B afterwards is refused.
            if (list.size() <= 1){
                throw new BGMessageException("Невозможно удалить последний период. Удалите вместо этого продукт.");
            }

            getProductPeriodDao().delete(productPeriodId);

            context.publishAfterCommit(
                    new ProductPeriodModifiedEvent(productSpec.getModuleId(), contractId, userId, product, oldProductPeriod, null));
        });
    }

    @Override
    public List<ProductPeriod> productPeriodList(int contractId, int productId) throws BGException {
        return getProductPeriodDao().list( contractId, productId);
    }

	public List<String[]> getIncompatibleItems(int moduleId) throws BGException {
		// The setting is a semicolon-separated list of key:label pairs; the default yields two
		// entries, each a two-element array of key and label. An item with no colon yields a
		// one-element array, and an extra colon yields more than two elements.
		String config = getSetup().getModuleSetup(moduleId).get("tv.product.incompatible.items", "true:не совместим;false:совместим");
		String[] listItems = config.split(";");
		List<String[]> items = new ArrayList<>();
		for(String item : listItems) {
			items.add(item.split(":"));
		}

		return items;
	}

	public JSONObject productSpecTree(int moduleId) throws BGException, BGMessageException {
		JSONObject root = new JSONObject();
		root.put("id", 0);
		root.put("title", "Продукты");
		// The full flat list for the module is passed down; entries with parent id 0 become
		// children of this synthetic root.
		buildTree(0, root, getProductSpecDao().list(moduleId));
		return root;
	}

	/**
	 * Recursive: for each node the whole list is scanned for entries whose parent id matches, so
	 * the cost grows with the square of the list size.
	 */
	private void buildTree(int parentId, JSONObject parent, List<ProductSpec> productSpecs) {
		for (ProductSpec productSpec : productSpecs) {
			if (productSpec.getParentId() == parentId) {
				JSONObject child = new JSONObject();
				child.put("id", productSpec.getId());
				child.put("parentId", parentId);
				child.put("title", productSpec.getTitle());
				child.put("comment", productSpec.getComment());

				// The child's own subtree is built before the child is attached. The children
				// array is created only when a first child appears, so leaf nodes have no children
				// key.
				buildTree(productSpec.getId(), child, productSpecs);

				JSONArray children = parent.optJSONArray("children");
				if (children == null) {
					children = new JSONArray();
					parent.put("children", children);
				}
				children.put(child);

			}
		}
	}

	public void productTreeReorder(int srcProductId, int parentProductId, int childIndex) throws BGException, BGMessageException {
		// The DAO moves the specification under the given parent at position childIndex.
		getProductSpecDao().reorder(srcProductId, parentProductId, childIndex);
	}
}
