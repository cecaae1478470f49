// The supplier report: what the customers' worksheets ask of each supplier, for PdfPrintModule.printSupplierReport.
// sortedsuppliers: the suppliers (by name) of the products on the worksheets; sortedproductsmap: each supplier's
// products by name; map: supplier to product to its worksheet items; tallymap: product id to the quantity asked.
def products = [:]
def items = [:]
for (hit in store.getOrderSearcher().query().exact("worksheet", "true").search())
{
	for (item in store.getOrder(hit.getId()).getNonZeroItems())
	{
		products.putIfAbsent(item.getProduct().getId(), item.getProduct())
		items.computeIfAbsent(item.getProduct().getId(), { [] }).add(item)
	}
}
def bysupplier = products.values().groupBy { it.get("suppliername") }
def suppliers = bysupplier.keySet().collect { store.getData("supplier", it) }.findAll { it != null }.sort { it.getName() }
def sortedproducts = [:]
def map = [:]
for (supplier in suppliers)
{
	def list = bysupplier[supplier.getId()].sort { it.getName() }
	sortedproducts[supplier] = list
	map[supplier] = list.collectEntries { [(it): items[it.getId()]] }
}
context.putPageValue("sortedsuppliers", suppliers)
context.putPageValue("sortedproductsmap", sortedproducts)
context.putPageValue("map", map)
context.putPageValue("tallymap", items.collectEntries { id, list -> [(id): (list.sum { it.getQuantity() } as BigDecimal).stripTrailingZeros().toPlainString()] })
return suppliers.size()
