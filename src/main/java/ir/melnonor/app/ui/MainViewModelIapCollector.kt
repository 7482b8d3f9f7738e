/*
 * Lets a flow of IapEvent be collected straight into the view model's onIap.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.billing.IapEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelIapCollector(private val viewModel: MainViewModel) : FlowCollector<IapEvent> {
    override suspend fun emit(value: IapEvent) = viewModel.onIap(value)
}
