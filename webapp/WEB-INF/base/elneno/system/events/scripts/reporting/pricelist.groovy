// The price list report: every product, by name, as the page's hits, which PdfPrintModule.printPriceList prints.
def hits = store.getProductSearcher().query().sort("name").search()
context.putPageValue("hits", hits)
return hits.size()
