// Brings a pending order up to date after its items changed, then saves it. The order is the cart's current order.
// Its customer's addresses, payment terms and shipping method come first (ProductUtil.updateDefaults), then the
// weights of its items for their quantities (ProductUtil.setWeightPricing), the item prices and totals
// (StoreOrderEditModule.editOrder), and shipping with cargo coverage for the new subtotal.
def order = cart.getCurrentOrder()
def store = order.getStore()
def editor = store.getModuleManager().getBean("StoreOrderEditModule")
store.getProductUtil().updateDefaults(store, order)
order.getItems().each { store.getProductUtil().setWeightPricing(it) }
editor.editOrder(store.getModuleManager().getBean(store.getCatalogId(), "mediaArchive"), store, order)
store.getProductUtil().updateShipping(store, order.getCart(), order)
editor.syncCartToOrder(order.getCart(), order)
store.saveOrder(order)
return order
