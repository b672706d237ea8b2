/*
 * Feeds a pager three fixed tabs: deliveries, map and summary. Each fragment is created on first
 * request and cached in a public field, so later getItem calls and outside callers share the same
 * instance. getItem, getPageTitle and getCount must stay aligned on positions 0 to 2.
 */
package com.bravidor.entregas

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.bravidor.entregas.Fragments.Entregas.Entrega.EntregasFragment
import com.bravidor.entregas.Fragments.Mapa.MapaFragment
import com.bravidor.entregas.Fragments.Resumen.ResumenFragment

class HomeViewAdapter
    (fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager) {
    var entregasFragment: EntregasFragment? = null
    var mapaFragment: MapaFragment? = null
    var resumenFragment: ResumenFragment? = null

    // For example, position 1 creates a MapaFragment once and returns that instance on every later
    // call; positions outside 0 to 2 return null.
    override fun getItem(position: Int): Fragment? {
        when (position) {
            0 -> {
                if (entregasFragment == null) entregasFragment = EntregasFragment()
                return entregasFragment
            }
            1 -> {
                if (mapaFragment == null) mapaFragment = MapaFragment()
                return mapaFragment
            }
            2 -> {
                if (resumenFragment == null) resumenFragment = ResumenFragment()
                return resumenFragment
            }
        }
        return null
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> return "Entregas"
            1 -> return "Mapa"
            2 -> return "Resumen"
        }
        return null
    }

    // Must match the cases in getItem and getPageTitle, or the pager asks for a position that
    // yields null.
    override fun getCount(): Int {
        return 3
    }
}
