package com.melnemex.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Image
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoCommerceHistoryItem
import com.melnemex.app.data.remote.ZunoPlanPurchaseDetail
import com.melnemex.app.data.remote.ZunoPointsWallet
import com.melnemex.app.data.remote.ZunoStoreCartItem
import com.melnemex.app.data.remote.ZunoStoreCategory
import com.melnemex.app.data.remote.ZunoStoreCheckoutQuote
import com.melnemex.app.data.remote.ZunoStoreEligibility
import com.melnemex.app.data.remote.ZunoStoreHero
import com.melnemex.app.data.remote.ZunoStoreOrder
import com.melnemex.app.data.remote.ZunoStoreOrderRequestItem
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val StoreAccent = Color(0xFF00BCAA)

private val DOCUMENT_TYPES = listOf("CC", "CE", "NIT", "Pasaporte")

private typealias Singletons = ComposableSingletonsZunoStoreScreen

/**
 * The store: catalogue with its hero, categories and coin wallet; product detail; favourites;
 * cart; checkout with the delivery form, coins, quote and the https payment link; purchases with
 * their detail and payment retry. [storeProductTarget] and [storeTarget] (set by a push or a
 * notification action) open a product or a category, once.
 */
@Composable
fun ZunoStoreScreen(storeProductTarget: MutableState<String>, storeTarget: MutableState<String>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { ZunoStoreRepository(context) }
    val screen = remember { mutableStateOf("CATALOG") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val products = remember { mutableStateOf(emptyList<ZunoStoreProduct>()) }
    val categories = remember { mutableStateOf(emptyList<ZunoStoreCategory>()) }
    val wallet = remember { mutableStateOf(ZunoPointsWallet(0)) }
    val hero = remember { mutableStateOf(ZunoStoreHero("", null, null, null, null, "NONE", null, 0, null)) }
    val favorites = remember { mutableStateOf(emptySet<String>()) }
    val selectedCategory = remember { mutableStateOf("") }
    val storeCart = remember { mutableStateOf(emptyList<ZunoStoreCartItem>()) }
    val feedback = remember { mutableStateOf("") }
    val productState = remember { mutableStateOf<ZunoStoreProduct?>(null) }
    val checkoutItems = remember { mutableStateOf(emptyList<ZunoStoreCartItem>()) }
    val pendingId = remember { mutableStateOf(repo.activeOrderId()) }
    val createdOrder = remember { mutableStateOf<ZunoStoreOrder?>(null) }
    val checkoutMessage = remember { mutableStateOf("") }
    val reconcileBusy = remember { mutableStateOf(false) }
    val onReconcileCart: (List<ZunoStoreCartItem>) -> Unit = { storeCart.value = it }
    val load = ZunoStoreLoadAction(
        scope, loading, error, repo, storeTarget.value, products, categories, wallet, hero, favorites, onReconcileCart, selectedCategory,
    )
    val openProduct: (String) -> Unit = { id ->
        productState.value = null
        screen.value = "PRODUCT:$id"
    }
    // The cart shows the change at once; the routine puts the server's cart back if it fails.
    val addToCart: (ZunoStoreProduct, Int) -> Unit = { product, count ->
        val quantity = (storeCart.value.firstOrNull { it.product.id == product.id }?.quantity ?: 0) + count
        storeCart.value = storeCart.value.filterNot { it.product.id == product.id } + ZunoStoreCartItem(product, quantity)
        feedback.value = "Producto agregado al carrito"
        scope.launch { AddCartItemRoutine(repo, product.id, quantity, storeCart)() }
    }
    val buyNow: (ZunoStoreProduct, Int) -> Unit = { product, quantity ->
        checkoutItems.value = listOf(ZunoStoreCartItem(product, quantity))
        screen.value = "CHECKOUT"
    }

    LaunchedEffect(storeProductTarget.value, storeTarget.value) {
        storeProductTarget.value.takeIf { it.isNotEmpty() }?.let {
            storeProductTarget.value = ""
            openProduct(it)
        }
        if (storeTarget.value.isNotEmpty()) {
            load()
            storeTarget.value = ""
            screen.value = "CATALOG"
        }
    }
    LaunchedEffect(Unit) { load() }
    // Back from the payment page, a pending order is asked for again.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pendingId.value != null && !reconcileBusy.value) {
                reconcileBusy.value = true
                scope.launch { reconcilePendingOrder(repo, pendingId, createdOrder, checkoutMessage, reconcileBusy) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ZunoStoreObserverDisposable(lifecycleOwner, observer)
    }

    val current = screen.value
    when {
        current.startsWith("PRODUCT:") -> ZunoStoreProductDetail(
            current.removePrefix("PRODUCT:"), repo, productState, onBack = { screen.value = "CATALOG" }, addToCart, buyNow,
        )
        current == "FAVORITES" -> ZunoStoreFavorites(repo, addToCart, openProduct, favorites, onBack = { screen.value = "CATALOG" })
        current == "CART" -> ZunoStoreCart(repo, storeCart, feedback, onBack = { screen.value = "CATALOG" }) {
            checkoutItems.value = storeCart.value
            screen.value = "CHECKOUT"
        }
        current == "CHECKOUT" -> ZunoStoreCheckout(
            repo, checkoutItems.value, pendingId, createdOrder, checkoutMessage,
            onBack = { screen.value = "CART" },
            onCompleted = { storeCart.value = emptyList() },
            onDone = { screen.value = "CATALOG" },
        )
        current == "PURCHASES" -> ZunoStorePurchases(repo, onBack = { screen.value = "CATALOG" }) { screen.value = it }
        current.startsWith("ORDER:") -> ZunoStoreOrderDetail(repo, current.removePrefix("ORDER:"), pendingId) { screen.value = "PURCHASES" }
        current.startsWith("PLAN:") -> ZunoStorePlanDetail(repo, current.removePrefix("PLAN:")) { screen.value = "PURCHASES" }
        current == "WALLET" -> ZunoStoreWallet(wallet.value) { screen.value = "CATALOG" }
        else -> {
            // Back in the catalogue, the cart count follows the server's cart.
            LaunchedEffect(Unit) { ReloadStoreCart(repo, storeCart)() }
            val shown = products.value.filter { selectedCategory.value.isEmpty() || it.categoryId == selectedCategory.value }
            val productContent = ProductItemContent(
                shown, true, scope, repo, storeCart.value, onReconcileCart, addToCart, openProduct, favorites,
            )
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    Text("Tienda ZUNO", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { screen.value = "WALLET" }) { Text("${wallet.value.coinBalance} Zumi Coins", color = StoreAccent) }
                        TextButton(onClick = { screen.value = "FAVORITES" }) { Text("Favoritos") }
                        TextButton(onClick = { screen.value = "CART" }) { Text("Carrito (${storeCart.value.sumOf { it.quantity }})") }
                    }
                    TextButton(onClick = { screen.value = "PURCHASES" }) { Text("Mis compras") }
                }
                if (loading.value) item(content = Singletons.storeLoading)
                if (error.value.isNotEmpty()) item {
                    Text(error.value, color = MaterialTheme.colorScheme.error)
                    Button(onClick = load, content = Singletons.retryLabel)
                }
                hero.value.takeIf { it.id.isNotEmpty() }?.let { banner ->
                    item {
                        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                banner.title?.let { Text(it, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
                                banner.body?.let { Text(it, color = Color.White.copy(alpha = 0.75f)) }
                                Button(onClick = {
                                    val value = banner.actionValue.orEmpty()
                                    when (banner.actionType) {
                                        "STORE_PRODUCT" -> openProduct(value)
                                        "STORE_CATEGORY" -> selectedCategory.value = value
                                    }
                                }) {
                                    banner.ctaLabel?.let { Text(it) } ?: Singletons.viewProductsLabel(this)
                                }
                            }
                        }
                    }
                }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { Filter("Todo", selectedCategory.value.isEmpty()) { selectedCategory.value = "" } }
                        items(categories.value.size) { index ->
                            val category = categories.value[index]
                            Filter(category.name, selectedCategory.value == category.id) { selectedCategory.value = category.id }
                        }
                    }
                }
                if (feedback.value.isNotEmpty()) item { Text(feedback.value, color = StoreAccent) }
                items(
                    shown.size,
                    key = ItemKeyAt({ it.id }, shown),
                    contentType = ItemContentTypeAt(NullItemContentType, shown),
                ) { productContent(this, it) }
            }
        }
    }
}

@Composable
private fun ZunoStoreProductDetail(
    id: String,
    repo: ZunoStoreRepository,
    productState: MutableState<ZunoStoreProduct?>,
    onBack: () -> Unit,
    onAddToCart: (ZunoStoreProduct, Int) -> Unit,
    onBuyNow: (ZunoStoreProduct, Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val failed = remember { mutableStateOf(false) }
    val favorite = remember { mutableStateOf(false) }
    val ratingBusy = remember { mutableStateOf(false) }
    val quantity = remember { mutableStateOf(1) }
    val eligibility = remember { mutableStateOf<ZunoStoreEligibility?>(null) }
    val eligibilityError = remember { mutableStateOf<Throwable?>(null) }
    val selected = remember { mutableStateOf(0) }
    val galleryOpen = remember { mutableStateOf(false) }
    val loadEligibility = zunoStoreProductEligibilityLoader(scope, productState, eligibilityError, repo, quantity, eligibility)
    val reload: () -> Unit = {
        failed.value = false
        scope.launch {
            runCatching { repo.product(id) }
                .onSuccess {
                    productState.value = it
                    favorite.value = it.isFavorite
                    loadEligibility()
                }
                .onFailure { failed.value = true }
        }
    }
    LaunchedEffect(id) { reload() }

    val product = productState.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onClick = onBack, content = Singletons.productBackLabel) }
        when {
            failed.value -> item {
                Text("No pudimos cargar el producto.", color = Color.White)
                Button(onClick = reload, content = Singletons.retryLabel)
            }
            product == null -> item(content = Singletons.productLoading)
            else -> {
                val images = (listOfNotNull(product.imageUrl) + product.gallery).distinct()
                item {
                    Text(product.name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    product.brand?.let { Text(it, color = Color.White.copy(alpha = 0.65f)) }
                    Text(productPrice(product), color = StoreAccent, fontWeight = FontWeight.Bold)
                    Text(product.description, color = Color.White.copy(alpha = 0.8f))
                }
                item {
                    ProductImage(
                        images.getOrElse(selected.value) { "" },
                        Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp))
                            .pointerInput(images, GalleryDragGestures(images, selected))
                            .clickable { galleryOpen.value = true },
                    )
                }
                item {
                    val thumbs = GalleryItemContent(images, images, selected)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(images.size, key = GalleryItemsKey({ it!! }, images), contentType = GalleryItemsContentType(GalleryItemsNullContentType, images)) {
                            thumbs(this, it)
                        }
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        RatingStarsRow(product) { value ->
                            if (!ratingBusy.value) {
                                ratingBusy.value = true
                                scope.launch { zunoStoreProductRate(repo, product, value, productState, message, ratingBusy) }
                            }
                        }
                        Text(
                            product.ratingAverage?.let { "%.1f (%d)".format(it, product.ratingCount) } ?: "Sin calificaciones",
                            color = Color.White.copy(alpha = 0.65f),
                        )
                        TextButton(onClick = {
                            val next = !favorite.value
                            favorite.value = next
                            scope.launch { zunoStoreProductFavoriteToggle(repo, product, next, message, favorite) }
                        }) { Text(if (favorite.value) "♥ Favorito" else "♡ Favorito", color = StoreAccent) }
                    }
                }
                item {
                    val available = eligibility.value
                    when {
                        eligibilityError.value != null -> Text("No pudimos revisar la disponibilidad.", color = MaterialTheme.colorScheme.error)
                        available == null -> Loading()
                        else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("${available.availableStock} disponibles", color = Color.White.copy(alpha = 0.7f))
                            if (!available.canPurchase) Text(eligibilityReason(available), color = MaterialTheme.colorScheme.error)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = { if (quantity.value > 1) quantity.value -= 1 }) { Text("−", color = StoreAccent) }
                                Text("${quantity.value}", color = Color.White)
                                TextButton(
                                    onClick = { if (quantity.value < available.availableStock) quantity.value += 1 },
                                    content = Singletons.plusGlyph,
                                )
                            }
                            Button(
                                onClick = { onAddToCart(product, quantity.value); message.value = "Producto agregado al carrito" },
                                enabled = available.availableStock > 0,
                                modifier = Modifier.fillMaxWidth(),
                                content = Singletons.addToCartButtonLabel,
                            )
                            OutlinedButton(
                                onClick = { onBuyNow(product, quantity.value) },
                                enabled = available.canPurchase,
                                modifier = Modifier.fillMaxWidth(),
                                content = Singletons.buyNowLabel,
                            )
                        }
                    }
                }
                if (message.value.isNotEmpty()) item { Text(message.value, color = StoreAccent) }
            }
        }
    }
    if (galleryOpen.value && product != null) {
        val images = (listOfNotNull(product.imageUrl) + product.gallery).distinct()
        Column(Modifier.fillMaxSize().background(Color(0xF2000000)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = { galleryOpen.value = false }, content = Singletons.closeGlyph)
            ProductImage(
                images.getOrElse(selected.value) { "" },
                Modifier.fillMaxWidth().aspectRatio(1f).pointerInput(images, GalleryDragGestures(images, selected)),
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(images.size, key = GalleryThumbsKey({ it!! }, images), contentType = GalleryThumbsContentType(GalleryThumbsNullContentType, images)) {
                    GalleryImageItem(images, selected.value, { index -> selected.value = index }, it)
                }
            }
            Button(onClick = { onAddToCart(product, quantity.value) }, content = Singletons.addToCartLabel)
        }
    }
}

@Composable
private fun ZunoStoreFavorites(
    repo: ZunoStoreRepository,
    onAddToCart: (ZunoStoreProduct, Int) -> Unit,
    onOpenProduct: (String) -> Unit,
    favorites: MutableState<Set<String>>,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val products = remember { mutableStateOf(emptyList<ZunoStoreProduct>()) }
    val feedback = remember { mutableStateOf("") }
    val load = FavoritesLoadAction(scope, loading, error, repo, products)
    LaunchedEffect(Unit) { load() }
    val shown = products.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, content = Singletons.favoritesBackGlyph)
                Text("Favoritos", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }
        }
        if (loading.value) item { Loading() }
        if (error.value.isNotEmpty()) item {
            Text(error.value, color = MaterialTheme.colorScheme.error)
            Button(onClick = load, content = Singletons.retryLabel)
        }
        if (!loading.value && error.value.isEmpty() && shown.isEmpty()) item {
            Text("Aún no tienes favoritos.", color = Color.White)
            Button(onClick = onBack, content = Singletons.viewProductsLabel)
        }
        if (feedback.value.isNotEmpty()) item { Text(feedback.value, color = StoreAccent) }
        items(shown.size, key = FavoritesItemKey({ (it as ZunoStoreProduct).id }, shown), contentType = FavoritesItemContentType(FavoritesItemNullContentType, shown)) { index ->
            val product = shown[index]
            Row(
                Modifier.fillMaxWidth().clickable(onClick = FavoritesOpenProductClick(onOpenProduct, product)),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProductImage(product.imageUrl.orEmpty(), Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)))
                Column(Modifier.weight(1f)) {
                    Text(product.name, color = Color.White, fontWeight = FontWeight.SemiBold)
                    Text(productPrice(product), color = StoreAccent)
                    Row {
                        TextButton(onClick = FavoritesAddToCartClick(onAddToCart, product, feedback), content = Singletons.addToCartLabel)
                        TextButton(
                            onClick = FavoritesRemoveClick(scope, repo, product, { id -> favorites.value = favorites.value - id }, products, feedback),
                            content = Singletons.removeLabel,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ZunoStoreCart(
    repo: ZunoStoreRepository,
    storeCart: MutableState<List<ZunoStoreCartItem>>,
    feedback: MutableState<String>,
    onBack: () -> Unit,
    onCheckout: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { ReloadStoreCart(repo, storeCart)() }
    val items = storeCart.value
    val content = ZunoStoreCartItemContent(
        items,
        { item, quantity ->
            storeCart.value = storeCart.value.map { if (it.product.id == item.product.id) it.copy(quantity = quantity) else it }
            scope.launch { AddCartItemRoutine(repo, item.product.id, quantity, storeCart)() }
        },
        { item ->
            storeCart.value = storeCart.value.filterNot { it.product.id == item.product.id }
            scope.launch { RemoveCartItemRoutine(repo, item.product.id, storeCart)() }
        },
        feedback,
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, content = Singletons.cartBackGlyph)
                Text("Carrito", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }
        }
        if (items.isEmpty()) item { Text("Tu carrito está vacío.", color = Color.White) }
        items(items.size, key = { items[it].product.id }) { content(this, it) }
        if (feedback.value.isNotEmpty()) item { Text(feedback.value, color = StoreAccent) }
        if (items.isNotEmpty()) item {
            Button(onClick = onCheckout, modifier = Modifier.fillMaxWidth(), content = Singletons.continuePurchaseLabel)
            TextButton(
                onClick = {
                    storeCart.value = emptyList()
                    scope.launch { ClearStoreCartAndReload(repo, storeCart)() }
                },
                content = Singletons.emptyCartLabel,
            )
        }
    }
}

@Composable
private fun ZunoStoreCheckout(
    repo: ZunoStoreRepository,
    items: List<ZunoStoreCartItem>,
    pendingId: MutableState<String?>,
    createdOrder: MutableState<ZunoStoreOrder?>,
    message: MutableState<String>,
    onBack: () -> Unit,
    onCompleted: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val first = remember { mutableStateOf("") }
    val last = remember { mutableStateOf("") }
    val docType = remember { mutableStateOf(DOCUMENT_TYPES.first()) }
    val docNumber = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val neighborhood = remember { mutableStateOf("") }
    val instructions = remember { mutableStateOf("") }
    val useCoins = remember { mutableStateOf(false) }
    val quote = remember { mutableStateOf<ZunoStoreCheckoutQuote?>(null) }
    val quoteError = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }
    val ordered = remember { mutableStateOf(false) }
    LaunchedEffect(items, useCoins.value) {
        quote.value = null
        runCatching { repo.checkoutQuote(items.map { ZunoStoreOrderRequestItem(it.product.id, it.quantity) }, useCoins.value) }
            .onSuccess { quote.value = it; quoteError.value = false }
            .onFailure { quoteError.value = true }
    }
    val checkoutContent = CheckoutItemContent(items)
    val typeContent = DeliveryFormItemContent(DOCUMENT_TYPES, docType.value) { docType.value = it }
    val fields = listOf(
        first to Singletons.firstNameLabel, last to Singletons.lastNameLabel,
        docNumber to Singletons.documentNumberLabel, phone to Singletons.whatsappLabel,
        address to Singletons.addressLabel, city to Singletons.cityLabel,
        neighborhood to Singletons.neighborhoodLabel,
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TextButton(onClick = onBack, content = Singletons.checkoutBackLabel) }
        item(content = Singletons.checkoutHeading)
        items(items.size, key = CheckoutItemKey({ (it as ZunoStoreCartItem).product.id }, items), contentType = CheckoutItemContentType({ null }, items)) {
            checkoutContent(this, it)
        }
        val order = createdOrder.value
        // Without an order the payment link was opened; the order waits on its payment.
        val settled = order != null && order.paymentStatus !in setOf("PENDING", "PENDING_PAYMENT")
        if (ordered.value) {
            item {
                if (settled) Singletons.checkIcon()
                Text(message.value, color = Color.White)
            }
            if (pendingId.value != null && !settled) item(content = Singletons.awaitingPaymentText)
            item { Button(onClick = onDone, content = Singletons.backToStoreLabel) }
        } else {
            item { Text("Datos de entrega", color = Color.White, fontWeight = FontWeight.Bold) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        DOCUMENT_TYPES.size,
                        key = DeliveryFormItemsKey({ it!! }, DOCUMENT_TYPES),
                        contentType = DeliveryFormItemsContentType(DeliveryFormItemsNullContentType, DOCUMENT_TYPES),
                    ) { typeContent(this, it) }
                }
            }
            items(fields.size) { index ->
                val (state, label) = fields[index]
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it },
                    label = label,
                    isError = submitted.value && state.value.isBlank(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                OutlinedTextField(
                    value = instructions.value,
                    onValueChange = { instructions.value = it },
                    label = Singletons.deliveryReferenceLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = useCoins.value, onCheckedChange = { useCoins.value = it })
                    Text("Usar mis Zumi Coins", color = Color.White)
                }
            }
            val total = quote.value
            when {
                quoteError.value -> item { Text("No pudimos calcular el total.", color = MaterialTheme.colorScheme.error) }
                total == null -> item(content = Singletons.quoteLoadingText)
                else -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Subtotal: $${total.subtotalCop} COP", color = Color.White)
                        if (total.totalPoints > 0) Text("Zumi Coins del canje: ${total.totalPoints}", color = Color.White)
                        if (total.coinsApplied > 0) Text("Descuento con ${total.coinsApplied} Zumi Coins: -$${total.coinDiscountCop} COP", color = Color.White)
                        Text("Total a pagar: $${total.cashDueCop} COP", color = StoreAccent, fontWeight = FontWeight.Bold)
                        if (!total.canPurchase) Text(orderErrorMessage(ZunoApiException(409, total.reason)), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            item(content = Singletons.securityNoticeItem)
            if (message.value.isNotEmpty()) item { Text(message.value, color = MaterialTheme.colorScheme.error) }
            item {
                Button(
                    onClick = {
                        submitting.value = true
                        submitted.value = true
                        scope.launch {
                            submitStoreOrder(
                                repo, items, first, last, docType, docNumber, phone, address, city, neighborhood, instructions, useCoins,
                                { ordered.value = true; onCompleted() }, context, createdOrder, pendingId, message, submitting,
                            )
                        }
                    },
                    enabled = !submitting.value && items.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (submitting.value) "Procesando…" else "Confirmar compra") }
            }
        }
    }
}

@Composable
private fun ZunoStorePurchases(repo: ZunoStoreRepository, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val history = remember { mutableStateOf<List<ZunoCommerceHistoryItem>?>(null) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching { repo.commerceHistory().items }.onSuccess { history.value = it }.onFailure { failed.value = true }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { TextButton(onClick = onBack, content = Singletons.purchasesBackLabel) }
            item(content = Singletons.purchasesHeading)
            when {
                failed.value -> item { Text("No pudimos cargar tus compras.", color = MaterialTheme.colorScheme.error) }
                history.value == null -> item(content = Singletons.purchasesLoading)
                history.value!!.isEmpty() -> item { Text("Aún no tienes compras.", color = Color.White) }
            }
        }
        Box(Modifier.weight(1f).padding(top = 8.dp)) {
            CommerceHistoryList(history.value.orEmpty(), { onOpen("ORDER:${it.detailId}") }, { onOpen("PLAN:${it.detailId}") })
        }
    }
}

@Composable
private fun ZunoStoreOrderDetail(repo: ZunoStoreRepository, id: String, pendingId: MutableState<String?>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val order = remember { mutableStateOf<ZunoStoreOrder?>(null) }
    val message = remember { mutableStateOf("") }
    LaunchedEffect(id) {
        runCatching { repo.orderDetail(id) }.onSuccess { order.value = it }.onFailure { message.value = "No pudimos cargar la compra." }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TextButton(onClick = onBack, content = Singletons.orderBackLabel) }
        item(content = Singletons.orderHeading)
        val detail = order.value
        if (detail == null && message.value.isEmpty()) item(content = Singletons.orderLoading)
        detail?.let {
            items(it.items.size) { index ->
                val line = it.items[index]
                Text("${line.productName} × ${line.quantity} — $${line.subtotalCashCop} COP", color = Color.White)
            }
            item {
                Text(orderMessage(it.status, it.paymentStatus), color = Color.White)
                it.cashDueCop?.let { due -> Text("Total: $$due COP", color = StoreAccent) }
                if (it.coinsApplied > 0) Text("Zumi Coins usadas: ${it.coinsApplied}", color = Color.White)
            }
            if (it.paymentRetryAvailable) item {
                Button(onClick = {
                    scope.launch {
                        runCatching { repo.retryPayment(it.id) }
                            .onSuccess { retried ->
                                order.value = retried
                                val url = retried.checkoutUrl
                                if (url?.startsWith("https://") == true) {
                                    repo.saveActiveOrderId(retried.id)
                                    pendingId.value = retried.id
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            }
                            .onFailure { error -> message.value = orderErrorMessage(error) }
                    }
                }, content = Singletons.retryPaymentLabel)
            }
        }
        if (message.value.isNotEmpty()) item { Text(message.value, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun ZunoStorePlanDetail(repo: ZunoStoreRepository, id: String, onBack: () -> Unit) {
    val detail = remember { mutableStateOf<ZunoPlanPurchaseDetail?>(null) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        runCatching { repo.planPurchaseDetail(id) }.onSuccess { detail.value = it; failed.value = it == null }.onFailure { failed.value = true }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TextButton(onClick = onBack, content = Singletons.planBackLabel) }
        item(content = Singletons.planHeading)
        val plan = detail.value
        when {
            failed.value -> item { Text("No pudimos cargar la compra.", color = MaterialTheme.colorScheme.error) }
            plan == null -> item { Loading() }
            else -> item {
                Text(plan.planName, color = Color.White, fontWeight = FontWeight.Bold)
                plan.amountCop?.let { Text("$$it COP", color = StoreAccent) }
                Text(orderMessage(plan.subscriptionStatus.orEmpty(), plan.paymentStatus), color = Color.White)
                plan.validUntil?.let { Text("Vigente hasta $it", color = Color.White.copy(alpha = 0.7f)) }
                if (plan.coinsEarned > 0) Text("Zumi Coins ganadas: ${plan.coinsEarned}", color = Color.White)
                Text("Referencia: ${plan.reference}", color = Color.White.copy(alpha = 0.6f))
            }
        }
    }
}

@Composable
private fun ZunoStoreWallet(wallet: ZunoPointsWallet, onBack: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TextButton(onClick = onBack, content = Singletons.walletBackLabel) }
        item(content = Singletons.walletHeading)
        item {
            Text("${wallet.coinBalance} Zumi Coins", color = StoreAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            wallet.approximateValueCop?.let { Text("Equivalen a $$it COP", color = Color.White.copy(alpha = 0.7f)) }
        }
        item(content = Singletons.recentMovementsHeading)
        items(wallet.ledger.size) { index ->
            val entry = wallet.ledger[index]
            val sign = if (entry.direction == "CREDIT") "+" else "−"
            Text("$sign${entry.amount}  ${entry.reason.orEmpty()}", color = Color.White)
        }
    }
}

private fun productPrice(product: ZunoStoreProduct): String = listOfNotNull(
    product.points.takeIf { it > 0 }?.let { "$it Zumi Coins" },
    product.cashCop?.takeIf { it.isNotBlank() && it != "0" }?.let { "$$it COP" },
).joinToString(" + ").ifEmpty { "Gratis" }

private fun eligibilityReason(eligibility: ZunoStoreEligibility): String = when (eligibility.reason) {
    "OUT_OF_STOCK" -> "Producto agotado."
    "INSUFFICIENT_POINTS" -> "Te faltan ${eligibility.missingPoints} Zumi Coins."
    else -> "No disponible por ahora."
}

@Composable
internal fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = StoreAccent) }
}

@Composable
internal fun SecurityNotice() {
    Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFF4F1F6), modifier = Modifier.fillMaxWidth()) {
        Singletons.securityNoticeContent()
    }
}

@Composable
internal fun StoreCheckIcon() {
    Box(Modifier.size(48.dp).background(StoreAccent, CircleShape), contentAlignment = Alignment.Center) {
        Text("✓", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

/** The product's image from its address, or a plain box while it loads or when there is none. */
@Composable
internal fun ProductImage(url: String, modifier: Modifier) {
    val bitmap = rememberProductImageBitmap(url.takeIf { it.isNotBlank() })
    Box(modifier.background(Color(0xFF221D2E))) {
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

@Composable
internal fun ProductCard(
    product: ZunoStoreProduct,
    catalogMode: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onAdd: () -> Unit,
    onOpen: () -> Unit,
) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                ProductImage(product.catalogImageUrl ?: product.imageUrl.orEmpty(), Modifier.size(88.dp).clip(RoundedCornerShape(12.dp)))
                if (product.promotionActive) {
                    Surface(color = Color(0xFFE91E63), shape = RoundedCornerShape(6.dp), content = Singletons.promoBadge)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(product.name, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(productPrice(product), color = StoreAccent)
                if (product.stock <= 0) Text("Agotado", color = MaterialTheme.colorScheme.error)
            }
            Column(horizontalAlignment = Alignment.End) {
                TextButton(onClick = onToggleFavorite) { Text(if (isFavorite) "♥" else "♡", color = StoreAccent) }
                if (catalogMode && product.stock > 0) TextButton(onClick = onAdd, content = Singletons.plusGlyph)
            }
        }
    }
}

@Composable
internal fun CartItemCard(item: ZunoStoreCartItem, onUpdate: (ZunoStoreCartItem, Int) -> Unit, onRemove: (ZunoStoreCartItem) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ProductImage(item.product.imageUrl.orEmpty(), Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
        Column(Modifier.weight(1f)) {
            Text(item.product.name, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(productPrice(item.product), color = StoreAccent)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (item.quantity > 1) onUpdate(item, item.quantity - 1) }) { Text("−", color = StoreAccent) }
                Text("${item.quantity}", color = Color.White)
                TextButton(onClick = { onUpdate(item, item.quantity + 1) }, content = Singletons.plusGlyph)
                TextButton(onClick = { onRemove(item) }, content = Singletons.removeLabel)
            }
        }
    }
}

internal fun ZunoStoreCartUpdateHandler(
    onUpdate: (ZunoStoreCartItem, Int) -> Unit,
    feedback: MutableState<String>,
): (ZunoStoreCartItem, Int) -> Unit = { item, quantity ->
    onUpdate(item, quantity)
    feedback.value = "Cantidad actualizada en el carrito"
}

internal fun ZunoStoreCartRemoveHandler(
    onRemove: (ZunoStoreCartItem) -> Unit,
    feedback: MutableState<String>,
): (ZunoStoreCartItem) -> Unit = { item ->
    onRemove(item)
    feedback.value = "Producto eliminado del carrito"
}

@Composable
internal fun CheckoutItem(item: ZunoStoreCartItem) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("${item.product.name} × ${item.quantity}", color = Color.White, modifier = Modifier.weight(1f))
        Text(productPrice(item.product), color = StoreAccent)
    }
}

@Composable
internal fun CommerceHistoryCard(
    item: ZunoCommerceHistoryItem,
    onOpenStoreOrder: (ZunoCommerceHistoryItem) -> Unit,
    onOpenPlan: (ZunoCommerceHistoryItem) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable { if (item.detailType == "PLAN") onOpenPlan(item) else onOpenStoreOrder(item) },
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.title, color = Color.White, fontWeight = FontWeight.SemiBold)
            item.amountCop?.let { Text("$$it COP", color = StoreAccent) }
            Text(orderMessage(item.commerceStatus, item.paymentStatus), color = Color.White.copy(alpha = 0.7f))
        }
    }
}

@Composable
internal fun Filter(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * Loads the catalogue, its categories, the hero banner, the wallet, the favourites and the cart.
 * A non-empty [target] selects that category.
 */
fun loadZunoStore(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    repo: ZunoStoreRepository,
    target: String,
    products: MutableState<List<ZunoStoreProduct>>,
    categories: MutableState<List<ZunoStoreCategory>>,
    wallet: MutableState<ZunoPointsWallet>,
    hero: MutableState<ZunoStoreHero>,
    favorites: MutableState<Set<String>>,
    onReconcileCart: (List<ZunoStoreCartItem>) -> Unit,
    selectedCategory: MutableState<String>,
) {
    loading.value = true
    error.value = ""
    scope.launch {
        runCatching {
            products.value = repo.products()
            categories.value = repo.categories()
            favorites.value = products.value.filter { it.isFavorite }.map { it.id }.toSet()
            repo.hero()?.let { hero.value = it }
            wallet.value = repo.pointsWallet()
            onReconcileCart(repo.cart().items)
            if (target.isNotEmpty()) selectedCategory.value = target
        }.onFailure { error.value = "No pudimos cargar la tienda." }
        loading.value = false
    }
}

internal fun loadFavorites(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    repo: ZunoStoreRepository,
    products: MutableState<List<ZunoStoreProduct>>,
) {
    loading.value = true
    error.value = ""
    scope.launch {
        runCatching { repo.favorites() }
            .onSuccess { products.value = it }
            .onFailure { error.value = "No pudimos cargar tus favoritos." }
        loading.value = false
    }
}

/** Checks whether the product can be bought, keeping the quantity within the stock. */
internal fun loadEligibility(
    scope: CoroutineScope,
    productState: MutableState<ZunoStoreProduct?>,
    eligibilityError: MutableState<Throwable?>,
    repository: ZunoStoreRepository,
    quantity: MutableState<Int>,
    eligibility: MutableState<ZunoStoreEligibility?>,
) {
    val product = productState.value ?: return
    scope.launch {
        runCatching { repository.eligibility(product.id) }
            .onSuccess {
                eligibility.value = it
                eligibilityError.value = null
                quantity.value = quantity.value.coerceIn(1, it.availableStock.coerceAtLeast(1))
            }
            .onFailure { eligibilityError.value = it }
    }
}

internal fun orderMessage(status: String, paymentStatus: String): String = when {
    paymentStatus in setOf("PENDING", "PENDING_PAYMENT") -> "Tu pago está pendiente. Te avisaremos cuando Mercado Pago lo confirme."
    paymentStatus in setOf("APPROVED", "PAID", "NOT_REQUIRED") || status in setOf("CONFIRMED", "PAID", "ACTIVE") ->
        "¡Listo! Tu compra está confirmada."
    paymentStatus in setOf("REJECTED", "CANCELLED", "FAILED", "EXPIRED") -> "El pago no fue aprobado. Puedes reintentarlo desde Mis compras."
    else -> "Estado de tu compra: $status"
}

internal fun orderErrorMessage(error: Throwable): String = when ((error as? ZunoApiException)?.errorCode) {
    "DELIVERY_INCOMPLETE", "DELIVERY_REQUIRED" -> "Completa los datos de entrega marcados con *."
    "INSUFFICIENT_POINTS" -> "No tienes suficientes Zumi Coins para esta compra."
    "OUT_OF_STOCK" -> "Uno de los productos ya no tiene unidades disponibles."
    "CART_EMPTY" -> "Tu carrito está vacío."
    else -> "No pudimos crear tu pedido. Inténtalo nuevamente."
}
